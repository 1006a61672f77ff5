/*
 * Event built with only a request URI. The interview session and security token start as null and
 * are filled in by listeners through the setters. After dispatch, a null from either getter means
 * that no listener supplied that item.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.web.platform.util.URI;

/**
 * Event through which an InterviewSession and security token can be supplied for a request URI.
 * 
 * 
 */
public final class OnRequireSessionEvent implements PlatformEvent {
    private URI requestURI;
    private InterviewSession interviewSession = null;
    private SecurityToken token = null;

    public OnRequireSessionEvent(URI requestURI) {
        this.requestURI = requestURI;
    }

    public URI getRequestURI() {
        return this.requestURI;
    }

    public InterviewSession getInterviewSession() {
        return interviewSession;
    }

    public void setInterviewSession(InterviewSession interviewSession) {
        this.interviewSession = interviewSession;
    }
     
    public SecurityToken getToken() {
        return token;
    }
    
    public void setToken(SecurityToken token) {
        this.token = token;
    }
}
