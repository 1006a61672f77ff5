/*
 * Error for an unsupported security token, with a fixed message and a security fault code rather
 * than the client or server code.
 */
package com.oracle.determinations.server.exceptions;

public class UnsupportedSecurityTokenException extends DeterminationsServerException
{
    /**
     * Returned by getSoapFaultCode in place of the SOAP-ENV codes used by the client and server
     * bases.
     */
    private static final String FAULT_CODE = "wsse:UnsupportedSecurityToken";

    public UnsupportedSecurityTokenException ()
    {
        super("An unsupported security token was provided");
    }

    @Override
    public String getSoapFaultCode ()
    {
        return FAULT_CODE;
    }
}
