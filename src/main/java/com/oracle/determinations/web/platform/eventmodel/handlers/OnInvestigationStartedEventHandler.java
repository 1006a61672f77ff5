/*
 * Callback contract for platform plugins handling an OnInvestigationStartedEvent, given a source
 * object together with the event object.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationStartedEvent;

public interface OnInvestigationStartedEventHandler extends PlatformEventHandler
{
  public void handleEvent(Object source, OnInvestigationStartedEvent event);
}
