package com.oracle.determinations.server.exceptions;

public class RequestValidationException extends SoapClientException
{
    /**
     * Constructs a request validation exception.
     * 
     * @param reason the reason
     * @param throwable the throwable
     * 
     */
    public RequestValidationException(String reason, Throwable throwable)
    {
        super("Invalid Request: " + reason, throwable);
    }

    /**
     * Constructs a request validation exception
     * 
     * @param reason the reason
     */
    public RequestValidationException(String reason)
    {
        // Unlike the two-argument form, the reason becomes the message without the "Invalid
        // Request: " prefix.
        super(reason);
    }
}
