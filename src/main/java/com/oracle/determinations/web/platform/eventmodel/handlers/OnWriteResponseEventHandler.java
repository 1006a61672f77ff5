/*
 * Handler contract for OnWriteResponseEvent, whose handlers may swap the event's response through
 * setResponse.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnWriteResponseEvent;

public interface OnWriteResponseEventHandler extends ServletEventHandler {

	public void handleEvent(final Object source, final OnWriteResponseEvent event);
}
