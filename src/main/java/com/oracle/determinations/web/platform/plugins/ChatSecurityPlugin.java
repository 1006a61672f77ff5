package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.interview.engine.data.error.Error;

import javax.servlet.http.HttpServletRequest;

/**
 * Single-method contract: a null return means the request is valid, so an accepted request must
 * never yield an Error.
 */
public interface ChatSecurityPlugin {

	/**
	 * @param request The HttpServletRequest to validate
	 * @return null if the request is valid or an appropriate Error which informs the bad request behavior otherwise. 
	 */
	Error validateRequest(HttpServletRequest request);
}
