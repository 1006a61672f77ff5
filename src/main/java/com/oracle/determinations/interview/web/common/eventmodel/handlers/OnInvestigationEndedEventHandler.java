/*
 * Callback contract for OnInvestigationEndedEvent: an implementer gets the source object and reads
 * the context and the goal that was investigated.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnInvestigationEndedEvent;

public interface OnInvestigationEndedEventHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnInvestigationEndedEvent event );
}
