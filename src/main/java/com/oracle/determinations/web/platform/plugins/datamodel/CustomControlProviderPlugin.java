/*
 * Declares a session-scoped plugin that supplies custom controls. As a PlatformSessionPlugin, each
 * instance is obtained through getInstance with the session's PlatformSessionRegisterArgs.
 */
package com.oracle.determinations.web.platform.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.web.platform.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;

public interface CustomControlProviderPlugin extends PlatformSessionPlugin {
	/**
	 * Builds a CustomControl for one interview control, placed in the given panel of the parent
	 * screen.
	 */
	public CustomControl getControl(InterviewControl attr, ControlContainer panel, NativeScreen parent);
}
