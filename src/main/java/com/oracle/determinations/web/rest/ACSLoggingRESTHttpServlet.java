/*
 * Lets a servlet expose the ACSLogger used for its REST actions.
 */
package com.oracle.determinations.web.rest;

public interface ACSLoggingRESTHttpServlet
{

	public ACSLogger getACSLogger();

}
