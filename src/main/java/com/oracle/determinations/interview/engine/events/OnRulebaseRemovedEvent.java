package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * Engine-level event rather than a session event; holds the removed rulebase reference exactly as
 * passed, possibly null.
 */
public final class OnRulebaseRemovedEvent implements InterviewEngineEvent
{

    // the rulebase in question
    private final InterviewRulebase removedRulebase;


    /**
     * Instantiates a OnRulebaseRemovedEvent
     *
     * @param rulebase   an {@link InterviewRulebase}
     */
    public OnRulebaseRemovedEvent( final InterviewRulebase rulebase )
    {
        removedRulebase = rulebase;
    }


    public InterviewRulebase getRemovedRulebase()
    {
        return removedRulebase;
    }

}
