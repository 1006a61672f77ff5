/*
 * Custom control provider that wraps captcha interview controls in WebDeterminationsCaptchaControl
 * and declines every other control by returning null.
 */
package com.oracle.determinations.web.platform.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.web.platform.datamodel.WebDeterminationsCaptchaControl;

public class WebDeterminationsCaptchaControlProviderPlugin implements CustomControlProviderPlugin {

	public CustomControl getControl(final InterviewControl iCtrl,
	                                final ControlContainer parent,
	                                final NativeScreen screen) {
		// Only CaptchaInterviewControl instances are handled; the given control, its parent
		// container and its screen are passed straight to the new control.
		if (iCtrl instanceof CaptchaInterviewControl) {
			return new WebDeterminationsCaptchaControl(iCtrl, parent, screen);
		}

		// Null tells the caller that this provider has no control for the given interview control.
		return null;
	}

	/**
	 * The same object, which has no fields, serves every session; the register arguments are
	 * ignored.
	 */
	public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args) {
		return this;
	}

}
