package com.oracle.determinations.engine.exceptions;

import java.text.MessageFormat;

/**
 * Exception thrown when a rulebase was compiled in an incompatible product version.
 * 
 */
public class UnsupportedRulebaseVersionException extends RulebaseLoadException {


    private static final long serialVersionUID = 2372320298444675399L;
    /**
     * In MessageFormat the doubled quotes print as single quotes, and ".*" follows the expected
     * version.
     */
    private static final String MESSAGE_TEMPLATE = "Can not load policy model because it was compiled in an incompatible product version. Expected version ''{0}.*'' but was ''{1}''.";
    /**
     * The implicit super() passes no message, so getMessage must return this field instead.
     */
    private final String message;
    private final String expectedVersion;
    private final String actualVersion;
    
    /**
     * Create an exception that indicates the rulebase version is not supported.
     * 
     * @param expectedVersion The version we expected to find.
     * @param actualVersion   The version we actually found.
     */
    public UnsupportedRulebaseVersionException(String expectedVersion, String actualVersion){
        this.expectedVersion = expectedVersion;
        this.actualVersion = actualVersion;
        this.message = MessageFormat.format(MESSAGE_TEMPLATE, expectedVersion, actualVersion);
    }
    
    @Override
    public String getMessage(){
        return this.message;
    }
    
}
