package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnSubmitDataEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in changes made to data in memory but not yet saved to a persistent data store can
 * implement this handler.
 *
 * The handler must run a transaction to save the data. In case of database connectivity failure,
 * an exception which causes the entire transaction to be rolled back (by the handler) is to be thrown.
 *
 */
public interface OnSubmitDataEventHandler extends InterviewSessionEventHandler {
    /**
     * The handler owns the save transaction. On a connectivity failure it throws an exception that
     * rolls the whole transaction back.
     */
    void handleEvent(Object source, OnSubmitDataEvent event);
}
