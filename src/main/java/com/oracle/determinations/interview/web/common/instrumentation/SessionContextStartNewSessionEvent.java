package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A new interview session was started in the session context, on behalf of the given source.
 */
public class SessionContextStartNewSessionEvent extends SessionContextInstrumentationEvent
{
    private final Object source;

    public SessionContextStartNewSessionEvent(SessionContext context, Object source)
    {
        super(context);
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
}
