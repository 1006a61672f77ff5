/*
 * Base for errors blamed on the server side, reported under the server fault code; it adds no
 * state of its own.
 */
package com.oracle.determinations.server.exceptions;

public class SoapServerException extends DeterminationsServerException
{
    public static final String SOAP_SERVER_FAULT_CODE = "SOAP-ENV:Server";

    public SoapServerException (String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public SoapServerException (String message)
    {
        super(message);
    }

    public SoapServerException (Throwable throwable)
    {
        super(throwable);
    }

    /**
     * Subclasses such as ThinkException, WSDLException and SnapshotCreationException inherit this
     * code unchanged.
     */
    @Override
    public String getSoapFaultCode ()
    {
        return SOAP_SERVER_FAULT_CODE;
    }
}
