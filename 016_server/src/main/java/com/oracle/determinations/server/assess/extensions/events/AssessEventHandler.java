package com.oracle.determinations.server.assess.extensions.events;

import com.oracle.determinations.server.assess.extensions.AssessPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

/**
 * A plug-in to an assess session.
 * 
 */
public interface AssessEventHandler extends EventHandler, AssessPlugin {

}
