package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnRequestCommentaryEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin} which is
 * interested in being able provide decision commentary for the current session can implement this handler.
 *
 */
public interface OnRequestCommentaryEventHandler extends InterviewSessionEventHandler {
    /**
     * Called when the current session needs decision commentary that this plugin can provide.
     */
    void handleEvent(Object source, OnRequestCommentaryEvent event);
}
