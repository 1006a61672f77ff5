/*
 * Callback contract for OnApplyTemplatesEvent: an implementer gets the raising object as source
 * and may change the event's template path in place.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnApplyTemplatesEvent;

public interface OnApplyTemplatesHandler extends PlatformEventHandler
{
  public void handleEvent( Object source, OnApplyTemplatesEvent event );
}
