package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * Base of the instrumentation events that a session context raises; each carries the context.
 */
public abstract class SessionContextInstrumentationEvent implements InstrumentationEvent
{
    private final SessionContext context;

    protected SessionContextInstrumentationEvent(SessionContext context)
    {
        this.context = context;
    }

    public SessionContext getSessionContext()
    {
        return context;
    }
}
