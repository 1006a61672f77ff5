package com.oracle.determinations.server.exceptions;

public class RulebaseLoadException extends SoapServerException
{
    /**
     * Constraints the constructor
     * 
     * @param rulebaseIdentifier the name of the rulebase
     * @param throwable the {@link Throwable} that caused the exception
     */
    public RulebaseLoadException(String rulebaseIdentifier, Throwable throwable)
    {
        // The cause's message is appended, so throwable must be non-null.
        super("Rulebase '" + rulebaseIdentifier + "' can not be loaded. Reason: " + throwable.getMessage(), throwable);
    }
}
