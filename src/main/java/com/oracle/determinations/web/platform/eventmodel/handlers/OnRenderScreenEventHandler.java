/*
 * Callback contract for platform plugins handling an OnRenderScreenEvent, given a source object
 * together with the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnRenderScreenEvent;

public interface OnRenderScreenEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnRenderScreenEvent event);
}
