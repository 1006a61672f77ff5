package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * Engine-level event rather than a session event; holds the added rulebase reference exactly as
 * passed, possibly null.
 */
public final class OnRulebaseAddedEvent implements InterviewEngineEvent
{

    // the rulebase in question
    private final InterviewRulebase addedRulebase;


    /**
     * Instantiates a OnRulebaseAddedEvent
     *
     * @param rulebase   an {@link InterviewRulebase}
     */
    public OnRulebaseAddedEvent( final InterviewRulebase rulebase )
    {
        addedRulebase = rulebase;
    }


    public InterviewRulebase getAddedRulebase()
    {
        return addedRulebase;
    }

}
