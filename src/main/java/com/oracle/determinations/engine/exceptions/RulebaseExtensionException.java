package com.oracle.determinations.engine.exceptions;

/**
 * This exception is thrown when an error occurs while extending a rulebase.
 */
public class RulebaseExtensionException
    extends DeterminationsEngineException
{
    /**
     * Only message and message-with-cause forms exist; there is no no-argument or cause-only
     * constructor.
     */
    public RulebaseExtensionException(String message)
    {
        super(message);
    }

    public RulebaseExtensionException(String message,
                                      Throwable cause)
    {
        super(message, cause);
    }
}
