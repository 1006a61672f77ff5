package com.oracle.determinations.interview.engine.exceptions;

/**
 * Signals a failure loading a RuleSolver for a {@link com.oracle.determinations.interview.engine.InterviewRulebase}.<br/>
 * The full exception stack will contain the underlying exception that resulted in the loading failure.
 */
public class RulebaseLoadingException extends InterviewEngineException
{
    private static final long serialVersionUID = 7209436658860048751L;


    public RulebaseLoadingException()
    {
        super();
    }

    public RulebaseLoadingException( final String rulebaseId )
    {
        super( "Rulebase '" + rulebaseId + "' can not be loaded." );
    }

    public RulebaseLoadingException( final String rulebaseId, final Throwable cause )
    {
        // Cause must be non-null, as its message is read here. For id "x" and cause message
        // "boom": Rulebase 'x' can not be loaded. Reason: boom
        super( "Rulebase '" + rulebaseId + "' can not be loaded. Reason: " + cause.getMessage(), cause );
    }

    public RulebaseLoadingException( final Throwable cause )
    {
        // Cause must be non-null; the message equals the cause's own message.
        super( cause.getMessage(), cause );
    }

}
