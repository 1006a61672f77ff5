package com.oracle.determinations.server.exceptions;

/**
 * Final; raised when no service is registered at the requested endpoint.
 */
public final class NoSuchServiceException extends SoapClientException
{
    /**
     * Constructor for {@link NoSuchServiceException}
     * 
     * @param serviceEndpoint the endpoint of the service
     */
    public NoSuchServiceException(String serviceEndpoint)
    {
        super("There is no service registered at: " + serviceEndpoint);
    }
}
