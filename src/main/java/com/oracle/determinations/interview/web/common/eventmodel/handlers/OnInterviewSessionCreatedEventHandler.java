/*
 * Callback contract for OnInterviewSessionCreatedEvent: an implementer gets the source object and
 * reads the context, URI and session, none of which the event lets it replace.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnInterviewSessionCreatedEvent;

public interface OnInterviewSessionCreatedEventHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnInterviewSessionCreatedEvent event );
}
