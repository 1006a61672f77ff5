/*
 * Callback contract for OnGetScreenEvent: an implementer gets the source object and may put
 * another Screen on the event through setScreen.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnGetScreenEvent;

public interface OnGetScreenEventHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnGetScreenEvent event );
}
