package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * Base of the web layer's controls: an interview engine control (or a plain id) placed in a
 * container of a screen.
 */
public abstract class LocalEngineControl
{
    private static volatile boolean customControlRender = true;

    private final InterviewControl control;
    private final String id;
    private final ControlContainer parent;
    private final NativeScreen screen;

    protected LocalEngineControl(InterviewControl control, ControlContainer parent, NativeScreen screen)
    {
        this(control, control.getId(), parent, screen);
    }

    protected LocalEngineControl(InterviewControl control, String id, ControlContainer parent, NativeScreen screen)
    {
        this.control = control;
        this.id = id;
        this.parent = parent;
        this.screen = screen;
    }

    /**
     * Custom controls are not rendered by the host (the mobile client renders them itself).
     */
    public static void disableCustomControlRender()
    {
        customControlRender = false;
    }

    public static boolean isCustomControlRenderEnabled()
    {
        return customControlRender;
    }

    public InterviewControl getInterviewControl()
    {
        return control;
    }

    public String getRawId()
    {
        return id;
    }

    public ControlContainer getParent()
    {
        return parent;
    }

    public NativeScreen getScreen()
    {
        return screen;
    }

    public String getControlType()
    {
        return getClass().getSimpleName();
    }
}
