package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnValidateScreenEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin}
 * interested in a per screen data search can implement this handler.
 *
 */
public interface OnValidateScreenEventHandler extends InterviewSessionEventHandler {
    /**
     * The screen-level counterpart of the per-control validation handler.
     */
    void handleEvent(Object source, OnValidateScreenEvent event);
}
