package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * Engine-level event for an undeployed rulebase; unlike its sibling events this class is not
 * final, so it can be subclassed.
 */
public class OnRulebaseUndeployedEvent implements InterviewEngineEvent
{
    // the rulebase in question
    private final InterviewRulebase updatedRulebase;

    /**
     * Instantiates a OnRulebaseUndeployedEvent
     *
     * @param rulebase   an {@link InterviewRulebase}
     */
    public OnRulebaseUndeployedEvent( final InterviewRulebase rulebase )
    {
        this.updatedRulebase = rulebase;
    }


    public InterviewRulebase getUndeployedRulebase()
    {
        return updatedRulebase;
    }

}
