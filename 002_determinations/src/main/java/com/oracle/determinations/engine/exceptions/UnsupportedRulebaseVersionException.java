package com.oracle.determinations.engine.exceptions;

import java.text.MessageFormat;

/**
 * This exception gets thrown when you try to load a rulebase that was
 * originally created with an incompatible version of the engine than
 * what you currently have running.
 */
public class UnsupportedRulebaseVersionException extends RulebaseLoadException{

    private static final String MESSAGE_TEMPLATE = "Can not load rulebase because it was compiled in an incompatible product version. Expected version ''{0}.{1}.x.x'' but was ''{2}.{3}.x.x''.";

    private final String message;
    private final String rbMajorVersion;
    private final String rbMinorVersion;


    public UnsupportedRulebaseVersionException(String rbMajorVersion, String rbMinorVersion){
        // No message goes to the parent. getMessage is overridden instead, and Throwable's
        // getLocalizedMessage and toString read it.
        super();

        this.rbMajorVersion = rbMajorVersion;
        this.rbMinorVersion = rbMinorVersion;

        // The expected version is fixed at 10.4. For example, a rulebase with "9" and "2" gives:
        // Expected version '10.4.x.x' but was '9.2.x.x'.
        this.message = MessageFormat.format(MESSAGE_TEMPLATE, 
                                            "10", 
                                            "4",
                                            rbMajorVersion, rbMinorVersion);
    }


    @Override
    public String getMessage(){
        return message;
    }

    public String getMajorVersion(){
        return rbMajorVersion;
    }
    
    public String getMinorVersion(){
        return rbMinorVersion;
    }
}
