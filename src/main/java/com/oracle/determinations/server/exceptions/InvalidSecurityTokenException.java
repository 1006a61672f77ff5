/*
 * Reports an invalid security token.
 */
package com.oracle.determinations.server.exceptions;

public class InvalidSecurityTokenException extends DeterminationsServerException
{
    private static final String FAULT_CODE = "wsse:InvalidSecurityToken";

    public InvalidSecurityTokenException()
    {
        super("An invalid security token was provided");
    }

    /**
     * Returns "wsse:InvalidSecurityToken" in place of the inherited "Server" code.
     */
    public String getSoapFaultCode()
    {
        return FAULT_CODE;
    }
}
