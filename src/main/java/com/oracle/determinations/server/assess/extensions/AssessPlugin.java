package com.oracle.determinations.server.assess.extensions;

import com.oracle.determinations.server.plugins.DSPlugin;

/**
 * Assess plugin interface.
 * <br><br>
 * Th implementation of this interface allows the caller to process various events
 * during the execution of the Assessment run-time.  For example:
 * <ul><li>OnAfterThink: Executed after Think.</li>
 *		<li>OnBeforeThink: Executed before Think.</li>
 *		<li>OnMapData: Executed while the data is being mapped to attributes.</li>
 *		<li>OnReturnResult: Executed while the results are being returned to the user.</li>
 *	</ul>
 */
public interface AssessPlugin extends DSPlugin {

	/** Creates a new instance of an instance of the plugin.
	 * @param registerArgs A set of registration arguemnts that are specific for Assessment plugins which the implementation of this interface needs in order to run.
	 * @return A new instance of this plugin.
	 */
	public AssessPlugin getInstance(AssessPluginRegisterArgs registerArgs);
}
