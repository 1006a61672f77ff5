/*
 * Callback contract for platform plugins that react to an OnApplyTemplatesEvent, receiving a
 * source object with the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnApplyTemplatesEvent;

public interface OnApplyTemplatesHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnApplyTemplatesEvent event);
}
