package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;

/**
 * This is the base interface for sub-interfaces defining individual servlet
 * event handlers. Implementations of this class should not directly implement
 * this interface, but instead implement the sub-interface corresponding to the
 * particular event which is to be handled.
 *
 */
public interface ServletEventHandler extends WebDeterminationsServletPlugin, EventHandler {

}
