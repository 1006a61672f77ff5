package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.BeforeSubmitDataEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in changes made to data in memory but not yet saved to a persistent data store can
 * implement this handler.
 *
 * The handler must run a transaction to save the data. In case of database connectivity failure,
 * an exception which causes the entire transaction to be rolled back (by the handler) is to be thrown.
 *
 */
public interface BeforeSubmitDataEventHandler extends InterviewSessionEventHandler {
    /**
     * Called before the data is saved. A connectivity failure should surface as an exception, so
     * the handler rolls back its whole transaction.
     */
    void handleEvent(Object source, BeforeSubmitDataEvent event);
}
