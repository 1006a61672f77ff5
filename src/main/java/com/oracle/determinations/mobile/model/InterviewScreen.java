package com.oracle.determinations.mobile.model;

import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;

/**
 * The screen handed to an InterviewEventListener: the interview engine's screen and the session
 * context it is shown in.
 */
public class InterviewScreen {
    private final com.oracle.determinations.interview.engine.screens.InterviewScreen screen;
    private final AbstractMobileSessionContext sessionContext;

    public InterviewScreen(com.oracle.determinations.interview.engine.screens.InterviewScreen screen,
                           AbstractMobileSessionContext sessionContext) {
        this.screen = screen;
        this.sessionContext = sessionContext;
    }

    public com.oracle.determinations.interview.engine.screens.InterviewScreen getScreen() {
        return screen;
    }

    public AbstractMobileSessionContext getSessionContext() {
        return sessionContext;
    }
}
