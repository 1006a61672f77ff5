/*
 * Event that pairs the session context with the InterviewGoal whose investigation ended. Both
 * fields are final and have only getters, so a handler cannot swap either reference.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

public final class OnInvestigationEndedEvent implements PlatformEvent
{
  private final SessionContext sessionContext;
  private final InterviewGoal investigatedGoal;
  
  public OnInvestigationEndedEvent( SessionContext sessionContext, InterviewGoal investigatedGoal )
  {
    this.sessionContext  = sessionContext;
    this.investigatedGoal = investigatedGoal;
  }

  public SessionContext getSessionContext()
  {
    return this.sessionContext;
  }

  /**
   * This getter is named getInvestigatedGoal, while the started event uses getInvestigateGoal, so
   * code that handles both must use each name as it stands.
   */
  public InterviewGoal getInvestigatedGoal()
  {
    return this.investigatedGoal;
  }
}
