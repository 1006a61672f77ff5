package com.oracle.determinations.server.exceptions;

/**
 * The request sent by the client is not valid (malformed, unexpected element, wrong state).
 * Reported to a SOAP client as a client fault.
 */
public class InvalidRequestException extends SoapClientException
{
    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public InvalidRequestException(String message)
    {
        super(message);
    }

    public InvalidRequestException(Throwable throwable)
    {
        super(throwable);
    }
}
