package com.oracle.determinations.web.platform.plugins;

import javax.servlet.http.HttpServletRequest;

/**
 * Inherits the servlet plugin contract, and startSession may either create a session or reuse an
 * existing one.
 */
public interface HttpSessionProviderPlugin extends WebDeterminationsServletPlugin {

	/**
	 * This method is notified a new interview is started and can start or get a session.
	 * 
	 * @param request current request
	 */
	public void startSession(HttpServletRequest request);

}
