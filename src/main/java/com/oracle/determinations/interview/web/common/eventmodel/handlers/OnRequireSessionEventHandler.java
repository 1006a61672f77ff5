/*
 * Callback contract for OnRequireSessionEvent: an implementer gets the source object and reads the
 * session context and the request URI.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnRequireSessionEvent;

public interface OnRequireSessionEventHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnRequireSessionEvent event );
}
