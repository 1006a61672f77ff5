package com.oracle.determinations.engine.exceptions;

/**
 * The exception is thrown when the determinations engine fails to load a compiled rulebase.
 */
public class RulebaseLoadException extends DeterminationsEngineException {

    /**
     * UnsupportedRulebaseVersionException extends this type, so catching it also covers version
     * mismatches.
     */
    private static final long serialVersionUID = -5541855548562191648L;

    /**
     * Create a rulebase load exception with no message or cause.
     */
    public RulebaseLoadException() {
        // The four constructors mirror those of DeterminationsEngineException.
        super();
    }
    
    /**
     * Create a rulebase load exception with the given message, without a cause.
     * 
     * @param mid        The exception message.
     */
    public RulebaseLoadException(String mid) {
        super(mid);
    }
    
    /**
     * Create a rulebase load exception with the given message and the specified cause. 
     * 
     * @param mid        The exception message.
     * @param cause      The cause of this exception.
     */
    public RulebaseLoadException(String mid, Throwable cause) {
        super(mid, cause);
    }
    
    /**
     * Create a rulebase load exception with the given cause.
     * @param cause
     */
    public RulebaseLoadException(Throwable cause) {
        super(cause);
    }
}
