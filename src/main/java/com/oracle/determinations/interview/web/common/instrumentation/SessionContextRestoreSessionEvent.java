package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * An interview session was restored into the session context.
 */
public class SessionContextRestoreSessionEvent extends SessionContextInstrumentationEvent
{
    public SessionContextRestoreSessionEvent(SessionContext context)
    {
        super(context);
    }
}
