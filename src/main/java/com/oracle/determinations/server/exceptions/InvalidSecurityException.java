/*
 * Reports an error found while processing the WS-Security header.
 */
package com.oracle.determinations.server.exceptions;

public class InvalidSecurityException extends DeterminationsServerException
{
    private static final String FAULT_CODE = "wsse:InvalidSecurity";

    public InvalidSecurityException()
    {
        super("An error was discovered processing the <wsse:Security> header");
    }

    /**
     * Returns "wsse:InvalidSecurity" in place of the inherited "Server" code.
     */
    public String getSoapFaultCode()
    {
        return FAULT_CODE;
    }
}
