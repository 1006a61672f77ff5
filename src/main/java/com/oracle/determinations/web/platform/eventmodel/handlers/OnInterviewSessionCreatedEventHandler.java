/*
 * Callback contract for platform plugins notified through an OnInterviewSessionCreatedEvent, given
 * a source object together with the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnInterviewSessionCreatedEvent;

public interface OnInterviewSessionCreatedEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnInterviewSessionCreatedEvent event);
}
