/*
 * Reports an expired message.
 */
package com.oracle.determinations.server.exceptions;

public class MessageExpiredException extends DeterminationsServerException
{
    private static final String FAULT_CODE = "wsse:MessageExpired";

    public MessageExpiredException()
    {
        super("The message has expired");
    }

    /**
     * Returns "wsse:MessageExpired" in place of the inherited "Server" code.
     */
    public String getSoapFaultCode()
    {
        return FAULT_CODE;
    }
}
