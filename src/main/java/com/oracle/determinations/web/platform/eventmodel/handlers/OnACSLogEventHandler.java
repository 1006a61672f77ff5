/*
 * Handler contract for OnACSLogEvent, receiving the raising source object alongside the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnACSLogEvent;

public interface OnACSLogEventHandler extends ServletEventHandler {

	public void handleEvent(final Object source, final OnACSLogEvent event);
}
