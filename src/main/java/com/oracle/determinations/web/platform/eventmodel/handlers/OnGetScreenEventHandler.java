/*
 * Callback contract for platform plugins handling an OnGetScreenEvent, given a source object with
 * the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnGetScreenEvent;

public interface OnGetScreenEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnGetScreenEvent event);
}
