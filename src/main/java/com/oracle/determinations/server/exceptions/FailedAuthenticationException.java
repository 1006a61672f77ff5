/*
 * Client-side exception for a security token that fails authentication; it reports its own
 * WS-Security fault code.
 */
package com.oracle.determinations.server.exceptions;

public class FailedAuthenticationException extends SoapClientException
{
    private static final String FAULT_CODE = "wsse:FailedAuthentication";

    public FailedAuthenticationException()
    {
        super("The security token could not be authenticated or authorized");
    }

    /**
     * Overrides the default "Server" fault code with "wsse:FailedAuthentication".
     */
    public String getSoapFaultCode()
    {
        return FAULT_CODE;
    }
}
