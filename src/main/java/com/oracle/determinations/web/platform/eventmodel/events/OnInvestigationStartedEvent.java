/*
 * Read-only event pairing the session context with the goal about to be investigated. Both
 * references are fixed at construction and exposed only through getters, and nothing here checks
 * them for null.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.web.platform.controller.SessionContext;

/**
 * Event strobed when the interview engine starts an Investigation phase for determinations.
 * 
 *
 */
public final class OnInvestigationStartedEvent
    implements PlatformEvent {
    private SessionContext sessionContext;
    private InterviewGoal investigateGoal;

    public OnInvestigationStartedEvent(SessionContext context, InterviewGoal investigateGoal) {
        this.sessionContext = context;
        this.investigateGoal = investigateGoal;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public InterviewGoal getInvestigateGoal() {
        return investigateGoal;
    }

}
