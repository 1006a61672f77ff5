package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class InvalidLanguageException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link InvalidLanguageException}}
     * 
     * @param language
     * @param rb
     */
    public InvalidLanguageException(String language, InterviewRulebase rb)
    {
        // Only the rulebase name is read, yet rb must be non-null.
        super("Invalid language '" + language + "' for rulebase '" + rb.getName() + "'.");
    }

}
