package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.BeforeSessionDestroyedEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in the last chance to capture session data before the session is destroyed can
 * implement this handler.
 *
 */
public interface BeforeSessionDestroyedEventHandler extends InterviewSessionEventHandler {
    /**
     * Called while the session still exists, so this is the last point at which a plugin can read
     * its data before it is destroyed.
     */
    void handleEvent(Object source, BeforeSessionDestroyedEvent event);
}
