/*
 * Server error raised when no determination is reached for a rulebase; only the cause's message is
 * copied into the text.
 */
package com.oracle.determinations.server.exceptions;

public class ThinkException extends SoapServerException
{
    public ThinkException (String rulebaseId, Exception ex)
    {
        super("Could not reach a determination for rulebase '" + rulebaseId + "'. Reason: " + ex.getMessage());
    }
}
