/*
 * Marker type that joins the session-plugin and event-handler contracts without adding members, so
 * event-specific handler interfaces extend it to get both.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface PlatformEventHandler
  extends PlatformSessionPlugin, EventHandler
{
}
