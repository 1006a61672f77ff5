package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * A RegisterArgs concrete class that supplies a servlet context.
 * 
 */
public final class WebDeterminationsServletRegisterArgs implements
		RegisterArgs {

	/**
	 * The servlet context is stored as given. The constructor does not check it for null, so
	 * getServletContext can return null. Each instance keeps one context for its lifetime.
	 */
	private WebDeterminationsServletContext servletContext;

	/**
	 * Public constructor which must be constructed with a
	 * WebDeterminationsServletContext object
	 * 
	 * @param servletContext
	 *            The WebDeterminationsServletContext to use
	 */
	public WebDeterminationsServletRegisterArgs(
			WebDeterminationsServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Get the WebDeterminationsServletContext encapsulated by this class
	 * 
	 * @return The WebDeterminationsServletContext
	 */
	public WebDeterminationsServletContext getServletContext() {
		return this.servletContext;
	}

}
