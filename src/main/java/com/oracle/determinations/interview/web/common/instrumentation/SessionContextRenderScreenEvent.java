/*
 * Instrumentation event for a rendered screen, carrying the session context together with the id
 * of that screen.
 */
package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A screen of the session context was rendered.
 */
public class SessionContextRenderScreenEvent extends SessionContextInstrumentationEvent
{
    /**
     * Stored as passed, with no check that it names a screen of the context.
     */
    private final String screenId;

    public SessionContextRenderScreenEvent(SessionContext context, String screenId)
    {
        super(context);
        this.screenId = screenId;
    }

    public String getScreenId()
    {
        return screenId;
    }
}
