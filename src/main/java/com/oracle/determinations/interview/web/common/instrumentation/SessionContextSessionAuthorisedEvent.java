/*
 * Instrumentation event for a secure request that authorised the context's user, carrying that
 * user's identity string alongside the session context.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A secure request authorised the session context's user.
 */
public class SessionContextSessionAuthorisedEvent extends SessionContextInstrumentationEvent
{
    /**
     * Kept exactly as given, with no check against the context.
     */
    private final String authorisedIdentity;

    public SessionContextSessionAuthorisedEvent(SessionContext context, String authorisedIdentity)
    {
        super(context);
        this.authorisedIdentity = authorisedIdentity;
    }

    public String getAuthorisedIdentity()
    {
        return authorisedIdentity;
    }
}
