/*
 * Reports a screen loop by naming the screen's id, always with one fixed reason: its unknown
 * goal-relevant input controls are all hidden.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

public class ScreenLoopingException extends InterviewEngineException {

    public ScreenLoopingException(final InterviewScreen screen) {
        // A null screen makes getId() throw NullPointerException here, before this exception
        // exists.
        super(new StringBuilder().append("Screen loop has been detected on screen: '")
                .append(screen.getId())
                .append("'. ")
                .append("Reason: All unknown goal-relevant screen input controls are hidden.")
                .toString());
    }

}
