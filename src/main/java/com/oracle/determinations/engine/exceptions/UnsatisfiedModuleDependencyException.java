package com.oracle.determinations.engine.exceptions;

import java.text.MessageFormat;

/** This exception is thrown when a dependent module of a rulebase
    module can not be resolved
 */

public class UnsatisfiedModuleDependencyException extends RulebaseLoadException
{
    /**
     * In MessageFormat a doubled quote prints one quote. For example, "core" and "not found" give:
     * Can not resolve dependent module 'core': not found.
     */
    private static final String MESSAGE_TEMPLATE = "Can not resolve dependent module ''{0}'': {1}";

    private final String moduleName;
    private final String reason;


    public UnsatisfiedModuleDependencyException(String message)
    {
        super(message);

        // This form leaves the module name and reason null, so both getters return null.
        moduleName = null;
        reason = null;
    }

    public UnsatisfiedModuleDependencyException(String moduleName, String reason)
    {
        super(MessageFormat.format(MESSAGE_TEMPLATE, moduleName, reason));

        this.moduleName = moduleName;
        this.reason     = reason;
    }

    public UnsatisfiedModuleDependencyException(String moduleName, String reason, Throwable cause)
    {
        super(MessageFormat.format(MESSAGE_TEMPLATE, moduleName, reason), cause);

        this.moduleName = moduleName;
        this.reason     = reason;
    }

    
    /** Returns the name of the dependent module that is missing */
    public String getModuleName()
    {
        return moduleName;
    }

    /** Returns the reason why this dependency can not be resolved */
    public String getReason()
    {
        return reason;
    }
}
