package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * Joins the session plug-in and event handler contracts; every On*Handler here extends it.
 */
public interface PlatformEventHandler extends PlatformSessionPlugin, EventHandler
{
}
