package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * Describes a servlet event handler.
 */
public interface ServletEventHandler
  extends WebDeterminationsServletPlugin, EventHandler
{
}
