/*
 * Instrumentation event for the destruction of a context's interview session; it adds nothing
 * beyond the context that the base class holds.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * The session context's interview session was destroyed.
 */
public class SessionContextDestroySessionEvent extends SessionContextInstrumentationEvent
{
    public SessionContextDestroySessionEvent(SessionContext context)
    {
        super(context);
    }
}
