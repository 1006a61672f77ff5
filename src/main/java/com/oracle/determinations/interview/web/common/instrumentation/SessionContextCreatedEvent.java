/*
 * Instrumentation event raised when a session context is created; it carries only that context,
 * which the base class holds.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A session context was created.
 */
public class SessionContextCreatedEvent extends SessionContextInstrumentationEvent
{
    public SessionContextCreatedEvent(SessionContext context)
    {
        super(context);
    }
}
