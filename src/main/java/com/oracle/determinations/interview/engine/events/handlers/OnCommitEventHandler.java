package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnCommitEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in successful commit of data user has entered can implement this handler.
 *
 */
public interface OnCommitEventHandler extends InterviewSessionEventHandler {
    /**
     * Called after the data the user entered has been committed successfully.
     */
    void handleEvent(Object source, OnCommitEvent event);
}
