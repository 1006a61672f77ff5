package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * Engine-level event for an updated rulebase; the reference is stored as passed and, being final,
 * never replaced.
 */
public final class OnRulebaseUpdatedEvent implements InterviewEngineEvent
{

    // the rulebase in question
    private final InterviewRulebase updatedRulebase;


    /**
     * Instantiates a OnRulebaseUpdatedEvent
     *  @param rulebase   an {@link InterviewRulebase}
     *
     */
    public OnRulebaseUpdatedEvent( final InterviewRulebase rulebase )
    {
        this.updatedRulebase = rulebase;
    }


    public InterviewRulebase getUpdatedRulebase()
    {
        return updatedRulebase;
    }

}
