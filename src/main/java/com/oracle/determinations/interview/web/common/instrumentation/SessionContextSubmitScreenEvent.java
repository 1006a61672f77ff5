package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A screen was submitted in the session context.
 */
public class SessionContextSubmitScreenEvent extends SessionContextInstrumentationEvent
{
    public SessionContextSubmitScreenEvent(SessionContext context)
    {
        super(context);
    }
}
