/*
 * Event for a screen being submitted in an interview session. It holds the screen it was built
 * with and returns that screen unchanged. Listeners tell it from the render event only by its
 * class.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

public class InterviewContextSubmitScreenEvent implements InterviewContextScreenEvent
{

    private final InterviewScreen screen;

    public InterviewContextSubmitScreenEvent (InterviewScreen screen)
    {
        this.screen = screen;
    }

    public InterviewScreen getInterviewScreen ()
    {
        return screen;
    }

}
