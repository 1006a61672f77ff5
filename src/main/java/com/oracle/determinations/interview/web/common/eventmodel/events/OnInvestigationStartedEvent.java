/*
 * Event that pairs the session context with the InterviewGoal about to be investigated. Both final
 * fields are set once in the constructor, and handlers can only read them.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

public final class OnInvestigationStartedEvent implements PlatformEvent
{
  private final SessionContext sessionContext;
  private final InterviewGoal investigateGoal;
  
  /**
   * No arguments are checked, so a null context or goal reaches the handlers unchanged.
   */
  public OnInvestigationStartedEvent( SessionContext context, InterviewGoal investigateGoal )
  {
    this.sessionContext = context;
    this.investigateGoal = investigateGoal;
  }

  public SessionContext getSessionContext()
  {
    return this.sessionContext;
  }

  public InterviewGoal getInvestigateGoal()
  {
    return this.investigateGoal;
  }
}
