package com.oracle.determinations.interview.web.common.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;

/**
 * Session plug-in that supplies custom controls. getControl returns null for a control it does not
 * handle.
 */
public interface CustomControlProviderPlugin extends PlatformSessionPlugin
{
    CustomControl getControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen);
}
