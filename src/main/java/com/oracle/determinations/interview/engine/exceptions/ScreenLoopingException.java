/*
 * Interview engine exception for a screen loop; its message names the screen by its id and states
 * the reason: every unknown goal-relevant input control on that screen is hidden.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

public class ScreenLoopingException extends InterviewEngineException {

    private static final long serialVersionUID = 3754106293098140917L;

    public ScreenLoopingException(InterviewScreen screen) {
        super("Screen loop has been detected on screen: '" + screen.getId() + "'. "
                + "Reason: All unknown goal-relevant screen input controls are hidden.");
    }
}
