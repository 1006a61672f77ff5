package com.oracle.determinations.interview.engine.events;

import com.oracle.determinations.interview.engine.InterviewRulebase;

/**
 * <p>
 * An interview engine event fired when a rulebase is removed from an interview
 * engine.
 * </p>
 * 
 * @see OnRulebaseAddedEvent
 */
public final class OnRulebaseRemovedEvent implements
                                  InterviewEngineEvent
{
  /**
   * The rulebase reported as removed from the engine. It is set once in the constructor, with no
   * setter to replace it.
   */
  private InterviewRulebase removedRulebase;
  
  public OnRulebaseRemovedEvent(InterviewRulebase rulebase) {
    this.removedRulebase = rulebase;
  }
  
  /**
   * Get the rulebase which has been removed from the engine.
   */
  public InterviewRulebase getRemovedRulebase() {
    return this.removedRulebase;
  }
}
