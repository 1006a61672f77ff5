package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;

/**
 * Handles OnRenderScreenEvent, with the event's source object.
 */
public interface OnRenderScreenEventHandler extends PlatformEventHandler
{
    void handleEvent(Object source, OnRenderScreenEvent event);
}
