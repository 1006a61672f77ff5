/*
 * Event for a screen being rendered in an interview session. It holds the screen it was built with
 * and returns that screen unchanged. Listeners tell it from the submit event only by its class.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

public class InterviewContextRenderScreenEvent implements InterviewContextScreenEvent
{

    private final InterviewScreen screen;

    public InterviewContextRenderScreenEvent (InterviewScreen screen)
    {
        this.screen = screen;
    }

    public InterviewScreen getInterviewScreen ()
    {
        return screen;
    }

}
