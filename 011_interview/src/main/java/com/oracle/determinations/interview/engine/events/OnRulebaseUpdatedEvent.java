package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * <p>
 * Interview engine event fired when an existing {@link InterviewRulebase}
 * is updated.
 * </p>
 */
public final class OnRulebaseUpdatedEvent implements
                                 InterviewEngineEvent
{
  /**
   * The existing rulebase reported as updated. It is set once in the constructor and only read
   * afterwards.
   */
  private InterviewRulebase updatedRulebase;
  
  public OnRulebaseUpdatedEvent(InterviewRulebase rulebase) {
    this.updatedRulebase = rulebase;
  }
  
  /**
   * Get the rulebase which has been updated.
   */
  public InterviewRulebase getUpdatedRulebase() {
    return this.updatedRulebase;
  }
}
