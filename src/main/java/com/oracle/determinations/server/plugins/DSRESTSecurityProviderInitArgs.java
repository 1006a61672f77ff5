package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * The arguments required to initialize successfully an instance of {@link DSRESTSecurityProvider}.
 */
public class DSRESTSecurityProviderInitArgs implements RegisterArgs
{
	private final DSServletContext servletContext;	// the servlet context
	
	/**
	 * Creates a new instance of the DSRESTSecurityProviderInitArgs class.
	 * @param servletContext The servlet context.
	 */
	public DSRESTSecurityProviderInitArgs(DSServletContext servletContext)
	{
		// The context is kept as given, with no null check. The field is final, so
		// getServletContext always returns this same reference.
		this.servletContext = servletContext;
	}
	
	/**
	 * Gets the servlet context.
	 * @return The servlet context.
	 */
	public DSServletContext getServletContext()
	{
		return servletContext;
	}
}
