/*
 * Base for errors blamed on the request, reported under the client fault code; it adds no state of
 * its own.
 */
package com.oracle.determinations.server.exceptions;

public class SoapClientException extends DeterminationsServerException
{
    /**
     * Subclasses that do not override getSoapFaultCode also report this value.
     */
    public static final String SOAP_CLIENT_FAULT_CODE = "SOAP-ENV:Client";

    public SoapClientException (String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public SoapClientException (String message)
    {
        super(message);
    }

    public SoapClientException (Throwable throwable)
    {
        super(throwable);
    }

    /**
     * SoapMustUnderstandException overrides this to give a more specific code.
     */
    @Override
    public String getSoapFaultCode ()
    {
        return SOAP_CLIENT_FAULT_CODE;
    }
}
