package com.oracle.determinations.server.assess.extensions;

import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * This class represents all the arguments which are required for successful registration of an
 * instance of {@link AssessPlugin}.
 */
public final class AssessPluginRegisterArgs implements RegisterArgs
{
	private DSConfig serverConfig;
	
	/**
	 * Keeps the server configuration handed to AssessPlugin.getInstance, stored as given with no
	 * null check.
	 */
	public AssessPluginRegisterArgs(DSConfig serverConfig)
	{
		this.serverConfig = serverConfig;
	}
	
	public DSConfig getServerConfig()
	{
		return serverConfig;
	}
}
