/*
 * Handler contract invoked with an OnDestroyServletEvent and the object that raised it.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnDestroyServletEvent;

public interface OnDestroyServletEventHandler extends ServletEventHandler {

	public void handleEvent(final Object source, final OnDestroyServletEvent event);
}
