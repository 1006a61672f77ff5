/*
 * Event carrying the session context, the request URI and the newly created interview session. All
 * three are set once in the constructor and only read back; with no setters, listeners can inspect
 * these references but not replace them.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.util.URI;

/**
 * Event fired after an interview session has been created.
 * 
 * 
 */

public final class OnInterviewSessionCreatedEvent implements PlatformEvent {
    private SessionContext context;
    private URI uri; 
    private InterviewSession session;

    public OnInterviewSessionCreatedEvent(SessionContext context, URI uri, InterviewSession session) {
        this.context = context;
        this.uri = uri;
        this.session = session;
    }

    public URI getURI() {
        return uri;
    }
    
    public SessionContext getContext() {
        return context;
    }

    public InterviewSession getSession() {
        return session;
    }
}
