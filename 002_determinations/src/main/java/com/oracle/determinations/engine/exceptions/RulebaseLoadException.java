package com.oracle.determinations.engine.exceptions;

/**
 * This exception is thrown when an error occurs while loading a rulebase.
 */
public class RulebaseLoadException
    extends DeterminationsEngineException
{
    /**
     * All four parent constructor forms are offered. The subclasses in this package build on the
     * no-argument and message forms.
     */
    public RulebaseLoadException() 
    {
        super();
    }

    public RulebaseLoadException(String message)
    {
        super(message);
    }

    public RulebaseLoadException(String message,
                                 Throwable cause)
    {
        super(message, cause);
    }

    public RulebaseLoadException(Throwable cause)
    {
        super(cause);
    }
}
