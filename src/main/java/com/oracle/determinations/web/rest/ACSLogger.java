package com.oracle.determinations.web.rest;

import javax.servlet.http.HttpServletRequest;

/**
 * A logger that records actions performed against a REST API for audit
 * purposes.
 */
public interface ACSLogger
{

	/**
	 * Records one named action against the request it was performed for.
	 */
	public void logAction(HttpServletRequest request, String action);

}
