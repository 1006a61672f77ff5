/*
 * Pairs an engine screen with the session context it is shown in, and with an ordered list of web
 * controls that callers add one at a time. The id is read from the engine screen on each call.
 * getControls returns the live list, so controls added through addControl appear in it.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineControl;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of the interview engine as the web layer shows it, with the controls made for it in a
 * session.
 */
public class NativeScreen implements Screen, ControlContainer
{
    private final InterviewScreen screen;
    private final SessionContext context;
    /**
     * Starts empty and keeps the order of the addControl calls, duplicates included.
     */
    private final List<LocalEngineControl> controls = new ArrayList<LocalEngineControl>();

    public NativeScreen(InterviewScreen screen, SessionContext context)
    {
        this.screen = screen;
        this.context = context;
    }

    public InterviewScreen getInterviewScreen()
    {
        return screen;
    }

    public SessionContext getSessionContext()
    {
        return context;
    }

    public String getId()
    {
        return screen.getId();
    }

    public List<LocalEngineControl> getControls()
    {
        return controls;
    }

    public void addControl(LocalEngineControl control)
    {
        controls.add(control);
    }
}
