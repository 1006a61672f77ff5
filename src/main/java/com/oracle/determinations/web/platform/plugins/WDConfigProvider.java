/*
 * Plugin contract supplying configuration values: attachment size and filename length limits as
 * ints, several boolean flags, a version string and a CORS whitelist array, with getInstance
 * returning the provider object to use.
 */
package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.interview.web.common.plugins.PlatformPlugin;

public interface WDConfigProvider extends PlatformPlugin {
	public int getFileAttachMaxMbSingle();

	public int getFileAttachMaxMbTotal();

	public int getFileAttachNameMaxChars();

	public boolean getOSvC_AllowDuplicateEmails();

	public boolean getOSvC_AsynchronousCheckpoints();

	public String getOSvC_ConnectApiVersionString();

	public boolean isInterviewExpiryWarningEnabled();

	public String[] getCorsWhitelist();

	public WDConfigProvider getInstance();
}
