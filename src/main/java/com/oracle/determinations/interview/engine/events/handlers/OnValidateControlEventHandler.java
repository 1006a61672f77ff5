package com.oracle.determinations.interview.engine.events.handlers;

import com.oracle.determinations.interview.engine.events.OnValidateControlEvent;

/**
 * A {@linkplain com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin plugin}
 * interested in a per control data search can implement this handler.
 *
 */
public interface OnValidateControlEventHandler extends InterviewSessionEventHandler {
    /**
     * Called for each control so a plugin can search or check that control's data.
     */
    void handleEvent(Object source, OnValidateControlEvent event);
}
