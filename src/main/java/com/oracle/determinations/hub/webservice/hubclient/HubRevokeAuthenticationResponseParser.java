/*
 * Checks that a revoke-token call returned a RevokeTokenResponse inside a SOAP Body, or reads a
 * SOAP fault into a code and message. Nothing is kept from a normal reply, so success means only
 * that parseResponse returned without throwing. Failures set the flag that isError reports and are
 * rethrown as HubRuntimeException.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * HubRevokeAuthenticationResponseParser class
 * 
 */
@Deprecated
public final class HubRevokeAuthenticationResponseParser implements ServiceResponseParser {

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseResponse(java.io.InputStream)
    */
   @Override
public void parseResponse(InputStream response) {
      try {
         XMLWalker walker = new XMLWalker(response);
         walker.enterRequiredElement("Envelope");
         // The optional Header is skipped whole and closed so the walker can enter Body.
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         // Only the presence of this element is checked; its content is not read before it is
         // closed.
         walker.enterRequiredElement("RevokeTokenResponse");
         walker.leaveElement();
         walker.leaveElement();
         walker.leaveElement();
      }
      catch (XMLWalkerException e) {
         // Marks the failure before rethrowing, so isError returns true afterward.
         error = true;
         throw new HubRuntimeException("Error parsing", e);
      }
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#parseError(java.io.InputStream, int)
    */
   @Override
public void parseError(InputStream errorStream, int code) {
      // Set first, so a fault whose body cannot be parsed still counts as an error.
      error = true;
      try {
         XMLWalker walker = new XMLWalker(errorStream);
         walker.enterRequiredElement("Envelope");
         if (walker.enterElement("Header")) {
            walker.skip();
            walker.leaveElement();
         }
         walker.enterRequiredElement("Body");
         walker.enterRequiredElement("Fault");
         walker.enterRequiredElement("faultcode");
         faultCode = walker.getString();
         walker.leaveElement();
         walker.enterRequiredElement("faultstring");
         faultString = walker.getString();
         walker.leaveElement();
      }
      catch (XMLWalkerException e) {
         // Generic client fault text, so getErrorText has content after a malformed fault.
         faultCode = "SOAPENV:Client";
         faultString = "Error parsing fault from SOAP response";
         throw new HubRuntimeException("Error parsing soapFault", e);
      }
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#isError()
    */
   @Override
public boolean isError() {
      return error;
   }

   /* (non-Javadoc)
    * @see ServiceResponseParser#getErrorText()
    */
   @Override
public String getErrorText() {
      // With no fault read, both parts are null and this returns "null: null".
      return faultCode + ": " + faultString;
   }

   private boolean error = false;
   private String faultCode = null;
   private String faultString = null;
}
