/*
 * Declares a session-scoped plugin that builds a CustomScreen from an interview screen, with a
 * SessionContext passed to each call as well as the one wrapped in the register args given to
 * getInstance.
 */
package com.oracle.determinations.web.platform.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.datamodel.screen.CustomScreen;
import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;

public interface CustomScreenProviderPlugin extends PlatformSessionPlugin {
	public CustomScreen getScreen(SessionContext ctx, InterviewScreen section);
}
