package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnSubmitRollbackEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in changes made to data in memory but not yet saved to a persistent data store can
 * implement this handler.
 *
 * The handler always receives a transaction - only commit or rollback must be run.
 * The handler must not throw an exception.
 *
 */
public interface OnSubmitRollbackEventHandler extends InterviewSessionEventHandler {
    /**
     * A transaction is always supplied, and the handler only commits or rolls it back. It must
     * never throw from here.
     */
    void handleEvent(Object source, OnSubmitRollbackEvent event);
}
