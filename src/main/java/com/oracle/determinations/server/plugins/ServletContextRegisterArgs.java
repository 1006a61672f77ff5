package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * The arguments handed to the DS plugins that are created per servlet context
 * ({@link DSServiceInterceptor}, event handlers).
 */
public class ServletContextRegisterArgs implements RegisterArgs
{
	private final DSServletContext servletContext;

	/**
	 * @param servletContext the servlet context the plugin is created for
	 */
	public ServletContextRegisterArgs(DSServletContext servletContext)
	{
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
