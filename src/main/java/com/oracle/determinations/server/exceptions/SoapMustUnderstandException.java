/*
 * Client error for a mandatory element that cannot be processed; it reports its own fault code and
 * also keeps the bare element name.
 */
package com.oracle.determinations.server.exceptions;

public class SoapMustUnderstandException extends SoapClientException
{
    public static final String SOAP_MUST_UNDERSTAND_FAULT_CODE = "SOAP-ENV:MustUnderstand";

    private final String elementName;

    public SoapMustUnderstandException (String el)
    {
        super("Cannot understand the mandatory element '" + el + "'");
        // Stored apart from the message so getMandatoryElementName returns the name without the
        // surrounding quoted text.
        this.elementName = el;
    }

    @Override
    public String getSoapFaultCode ()
    {
        return SOAP_MUST_UNDERSTAND_FAULT_CODE;
    }

    public String getMandatoryElementName ()
    {
        return this.elementName;
    }
}
