/*
 * Callback contract for platform plugins handling an OnRequireSessionEvent, given a source object
 * together with that event object.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnRequireSessionEvent;

public interface OnRequireSessionEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnRequireSessionEvent onRequireSessionEvent);
}
