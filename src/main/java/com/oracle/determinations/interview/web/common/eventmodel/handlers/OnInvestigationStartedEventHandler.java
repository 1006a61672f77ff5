/*
 * Callback contract for OnInvestigationStartedEvent: an implementer gets the source object and
 * reads the context and the goal about to be investigated.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnInvestigationStartedEvent;

public interface OnInvestigationStartedEventHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnInvestigationStartedEvent event );
}
