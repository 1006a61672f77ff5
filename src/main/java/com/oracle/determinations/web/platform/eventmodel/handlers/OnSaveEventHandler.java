/*
 * Callback contract for platform plugins handling an OnSaveEvent, given a source object with the
 * event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnSaveEvent;

public interface OnSaveEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnSaveEvent event);
}
