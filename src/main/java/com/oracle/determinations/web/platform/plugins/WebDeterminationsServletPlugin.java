/*
 * Base plugin contract whose getInstance receives registration arguments that carry the servlet
 * context.
 */
package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.interview.web.common.plugins.PlatformPlugin;

public interface WebDeterminationsServletPlugin extends PlatformPlugin {

	WebDeterminationsServletPlugin getInstance(WebDeterminationsServletRegisterArgs args);
}
