package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * <p>
 * Interview engine event fired when a rulebase is added.
 * </p>
 */
public final class OnRulebaseAddedEvent implements
                                InterviewEngineEvent
{
  /**
   * The rulebase reported as added. It is set once in the constructor and exposed only through
   * getAddedRulebase.
   */
  private InterviewRulebase addedRulebase;
  
  public OnRulebaseAddedEvent(InterviewRulebase rulebase) {
    this.addedRulebase = rulebase;
  }
  
  /**
   * Get the rulebase which has been added to an interview engine.
   */
  public InterviewRulebase getAddedRulebase() {
    return this.addedRulebase;
  }
}
