package com.oracle.determinations.util.logging;

import java.io.File;

/**
 * Places log files in the log directory of the WebLogic server that runs the application.
 */
public final class WeblogicLoggingUtil
{
	private WeblogicLoggingUtil() {}

	/**
	 * Under WebLogic (system property weblogic.Name set), a relative file name is resolved against
	 * the server's log directory, &lt;domain&gt;/servers/&lt;name&gt;/logs, the domain being the
	 * working directory. An absolute name, or any name outside WebLogic, is returned unchanged.
	 */
	public static String getWeblogicLoggingFile(String file)
	{
		String serverName = System.getProperty("weblogic.Name");
		if (file == null || serverName == null || serverName.length() == 0 || new File(file).isAbsolute())
			return file;
		File logDir = new File(new File(new File(System.getProperty("user.dir"), "servers"), serverName), "logs");
		return new File(logDir, file).getPath();
	}
}
