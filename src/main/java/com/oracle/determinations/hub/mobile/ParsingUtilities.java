/*
 * Static helpers for walking a SOAP batch response with XMLWalker. One moves the walker into
 * BatchResponse, and the other reads a RequestErrorFault and always throws.
 */
package com.oracle.determinations.hub.mobile;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Utilities for parsing the SOAP request/response
 */
public class ParsingUtilities {

    /**
     * Enter the batchresponse element.
     */
    public static void enterBatchResponse(XMLWalker walker) {
        walker.enterRequiredElement            ("Envelope");
        walker.enterRequiredElement        ("Header");
        // Skips the header's content without reading it, so whatever it holds does not affect
        // parsing.
        walker.skip                ();
        walker.leaveElement        ();
        walker.enterRequiredElement        ("Body");
        // Leaves the walker inside BatchResponse, so the caller reads the BatchResponseItem
        // elements next.
        walker.enterRequiredElement        ("BatchResponse");  
    }
        
    /**
     * Finds the error code/exception message from the XML then handles these
     */
    public static void parseAndHandleRequestErrorFault(XMLWalker walker) {
        // Expects the walker to be already inside the fault element, with exceptionCode before
        // exceptionMessage.
        String exceptionCode = null;
        String exceptionMessage = null;
        walker.enterRequiredElement("exceptionCode");
        exceptionCode = walker.getString();
        walker.leaveElement();
        walker.enterRequiredElement("exceptionMessage");
        exceptionMessage = walker.getString();
        walker.leaveElement();
        
        // A message containing INVALID_REQUEST maps to OPA-RN-112 and any other maps to
        // OPA-RN-109; both carry the code and message joined by a space, and the method never
        // returns normally.
        if (exceptionMessage.contains("INVALID_REQUEST")) {
            throw new ServiceCloudConnectorError("OPA-RN-112", exceptionCode + " " +exceptionMessage);
        } else {
            throw new ServiceCloudConnectorError("OPA-RN-109", exceptionCode + " " +exceptionMessage);
        }
    }
    
}
