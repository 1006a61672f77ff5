package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.server.assess.extensions.AssessPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * The base event handler interface for the Assessment interceptor event handlers.
 */
public interface AssessEventHandler extends EventHandler, AssessPlugin
{
	
}
