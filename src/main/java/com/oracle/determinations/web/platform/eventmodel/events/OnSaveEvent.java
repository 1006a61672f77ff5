/*
 * Save event that starts with just the session context. Listeners report the outcome by setting a
 * save error, a case ID or both, and each stays null until set.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.web.platform.controller.SessionContext;

public final class OnSaveEvent
    implements PlatformEvent {
    private SessionContext sessionContext;
    /**
     * The fully qualified type name avoids a clash with java.lang.Error, which is imported
     * implicitly.
     */
    private com.oracle.determinations.interview.engine.data.error.Error saveError = null;
    private String caseID = null;

    public OnSaveEvent(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }
    
    public SessionContext getSessionContext() {
        return this.sessionContext;
    }
    
    public void setSaveError(com.oracle.determinations.interview.engine.data.error.Error error) {
        this.saveError = error;
    }
    
    public com.oracle.determinations.interview.engine.data.error.Error getSaveError() {
        return this.saveError;
    }

    public String getCaseID() {
        return caseID;
    }

    public void setCaseID(String caseID) {
        this.caseID = caseID;
    }
    
}
