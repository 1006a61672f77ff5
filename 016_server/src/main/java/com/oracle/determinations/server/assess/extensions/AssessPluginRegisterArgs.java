package com.oracle.determinations.server.assess.extensions;

import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * A class wrapping objects that may be needed to
 * initialise a plug-in.
 * 
 */
public final class AssessPluginRegisterArgs implements RegisterArgs {
	private DSConfig serverConfig;
	
	/**
	 * Stores the server configuration as given, which may be null; there is no setter, so it
	 * cannot be replaced later.
	 */
	public AssessPluginRegisterArgs(DSConfig serverConfig) {
		this.serverConfig = serverConfig;
	}
	
	public DSConfig getServerConfig() {
		return serverConfig;
	}
	
}
