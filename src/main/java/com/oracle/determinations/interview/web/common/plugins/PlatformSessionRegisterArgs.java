/*
 * Holds, in a final field, the session context handed to PlatformSessionPlugin.getInstance, so
 * that a plug-in can choose or build its instance for that session.
 */
package com.oracle.determinations.interview.web.common.plugins;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Carries the session context to PlatformSessionPlugin.getInstance.
 */
public final class PlatformSessionRegisterArgs implements RegisterArgs
{
    private final SessionContext ctx;

    public PlatformSessionRegisterArgs(SessionContext ctx)
    {
        this.ctx = ctx;
    }

    public SessionContext getContext()
    {
        return this.ctx;
    }
}
