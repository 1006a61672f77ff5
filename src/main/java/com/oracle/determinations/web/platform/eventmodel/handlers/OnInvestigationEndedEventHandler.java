/*
 * Callback contract for platform plugins handling an OnInvestigationEndedEvent, given a source
 * object together with the event.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationEndedEvent;

public interface OnInvestigationEndedEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnInvestigationEndedEvent event);
}
