package com.oracle.determinations.server.exceptions;

public class InvalidActionException extends SoapClientException
{
    /**
     * Constraints the constructor
     * 
     * @param soapAction the SOAPAction
     * @param service the name of the service
     * @param throwable the {@link Throwable} that caused the exception
     */
    public InvalidActionException(String soapAction, String service, Throwable throwable)
    {
        // Raised when the service has no action for the given SOAPAction; the cause may be null.
        super("No action for '" + soapAction + "' exists in service '" + service + "'.", throwable);
    }

    public InvalidActionException(String soapAction, String service)
    {
        this(soapAction, service, null);
    }
}
