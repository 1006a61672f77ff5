package com.oracle.determinations.interview.web.common.plugins.instrumentation;

import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

/**
 * Session plug-in that receives the session context's instrumentation events.
 */
public interface SessionContextInstrumentationPlugin extends PlatformSessionPlugin, InstrumentationPlugin
{
}
