/*
 * Session-level handler contract for rollback events: handleEvent receives the source object and
 * the OnRollbackEvent.
 */
package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRollbackEvent;

public interface OnRollbackEventHandler extends InterviewSessionEventHandler
{
    void handleEvent( Object source, OnRollbackEvent event );
}
