/*
 * Signals that a session could not be created for a rulebase and language; the message ends with
 * the cause's message, and the cause is chained.
 */
package com.oracle.determinations.server.exceptions;

public class SessionCreationException extends SoapClientException
{
    public SessionCreationException (String rulebaseIdentifier, String language, Exception ex)
    {
        super("Error creating session for rulebase '" + rulebaseIdentifier + "' with language '" + language + "'. Reason :" + ex.getMessage(), ex);
    }
}
