package com.oracle.determinations.server.exceptions;

public class DuplicateActionException extends SoapServerException
{
    /**
     * Constraints the constructor
     * 
     * @param soapAction the SOAPAction
     * @param service the name of the service
     * @param throwable the {@link Throwable} that caused the exception
     */
    public DuplicateActionException(String soapAction, String service, Throwable throwable)
    {
        // Action "Assess" in service "s" reads: An action has already been registered for
        // SoapAction 'Assess' in service 's'.
        super("An action has already been registered for SoapAction '" + soapAction + "' in service '" + service + "'.", throwable);
    }

    public DuplicateActionException(String soapAction, String service)
    {
        this(soapAction, service, null);
    }
}
