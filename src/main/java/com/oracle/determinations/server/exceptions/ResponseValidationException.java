/*
 * Reports a response that failed validation, with "Invalid response: " put in front of the reason,
 * with or without a chained cause.
 */
package com.oracle.determinations.server.exceptions;

public class ResponseValidationException extends SoapServerException
{
    /**
     * Constraints the constructor for {@link ResponseValidationException}}
     * 
     * @param reason
     */
    public ResponseValidationException(String reason)
    {
        super("Invalid response: " + reason);
    }
    
    public ResponseValidationException(String reason, Throwable throwable)
    {
        super("Invalid response: " + reason, throwable);
    }
}
