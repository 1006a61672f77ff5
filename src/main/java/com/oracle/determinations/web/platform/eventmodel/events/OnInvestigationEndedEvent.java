/*
 * Read-only event pairing the session context with the goal whose investigation has finished. Both
 * references are fixed at construction and exposed only through getters, and nothing here checks
 * them for null.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.web.platform.controller.SessionContext;

/**
 * Event thrown after the interview Engine has finished an investigation process.
 * 
 * 
 */
public final class OnInvestigationEndedEvent
    implements PlatformEvent {
    private SessionContext sessionContext;
    private InterviewGoal investigatedGoal;

    public OnInvestigationEndedEvent(SessionContext sessionContext, InterviewGoal investigatedGoal) {
        this.sessionContext = sessionContext;
        this.investigatedGoal = investigatedGoal;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public InterviewGoal getInvestigatedGoal() {
        return investigatedGoal;
    }
}
