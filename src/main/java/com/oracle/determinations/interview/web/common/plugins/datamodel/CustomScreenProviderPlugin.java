/*
 * Session plugin contract that maps an engine InterviewScreen, in a given session context, to a
 * CustomScreen, which then handles its own submit and response.
 */
package com.oracle.determinations.interview.web.common.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.CustomScreen;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

public interface CustomScreenProviderPlugin extends PlatformSessionPlugin
{
  /**
   * The shown code sets no rule for screens this plugin does not handle, so callers must treat the
   * return value as the implementation defines it.
   */
  CustomScreen getScreen( SessionContext context, InterviewScreen screen );
}
