package com.oracle.determinations.web.platform.plugins;

/**
 * The interface that needs to be implemented by any plugin that is bound to
 * the Web Determinations servlet context.
 */
public interface WebDeterminationsServletPlugin extends PlatformPlugin {

	/**
	 * Return a plugin instance specific to the servlet context supplied
	 * 
	 * @param args
	 *            Servlet Context specific data
	 * @return A plugin instance specific to the servlet context
	 */
	public WebDeterminationsServletPlugin getInstance(
			WebDeterminationsServletRegisterArgs args);

}
