/*
 * Client error for a rulebase identifier that does not exist; the message quotes it.
 */
package com.oracle.determinations.server.exceptions;

public class UnknownRulebaseException extends SoapClientException
{
    public UnknownRulebaseException (String rulebaseIdentifier)
    {
        super("Rulebase '" + rulebaseIdentifier + "' does not exist.");
    }
}
