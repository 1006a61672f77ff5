/*
 * Carries a caller-chosen fault code, a fault message and an XML fault detail writer, so a SOAP
 * fault can be built from these values rather than from the generic exception text.
 */
package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * getSoapFaultCode() is not overridden here, so it still returns "Server"; the custom code is
 * available only through getFaultCode().
 */
public class CustomSoapFaultException extends DeterminationsServerException
{
    private String faultCode;
    private String faultMessage;
    /**
     * Kept as the writer object itself, so the detail XML can be taken from it when the fault is
     * built.
     */
    private XMLStringBufferWriter xwFaultDetail;

    /**
     * Constructor for {@link CustomSoapFaultException}
     * 
     * @param faultCode
     * @param faultMessage
     * @param xwFaultDetail
     */
    public CustomSoapFaultException(String faultCode, String faultMessage, XMLStringBufferWriter xwFaultDetail)
    {
        // The exception message joins both values with no space after the first colon, for example
        // code "E1" and message "bad" give "Error code:E1, message: bad".
        super("Error code:" + faultCode + ", message: " + faultMessage);

        this.faultCode = faultCode;
        this.faultMessage = faultMessage;
        this.xwFaultDetail = xwFaultDetail;
    }

    /**
     * Returns {@link CustomSoapFaultException#faultCode}
     * 
     * @return
     */
    public String getFaultCode()
    {
        return faultCode;
    }

    /**
     * Returns {@link CustomSoapFaultException#faultMessage}
     * 
     * @return
     */
    public String getFaultMessage()
    {
        return faultMessage;
    }

    /**
     * Returns {@link CustomSoapFaultException#xwFaultDetail}
     * 
     * @return
     */
    public XMLStringBufferWriter getXwFaultDetail()
    {
        return xwFaultDetail;
    }
}
