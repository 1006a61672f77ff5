/*
 * Handler contract for OnRequestEvent, receiving the raising source object alongside the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;

public interface OnRequestEventHandler extends ServletEventHandler {

	public void handleEvent(final Object source, final OnRequestEvent event);
}
