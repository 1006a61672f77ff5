/*
 * Registration arguments handed to WebDeterminationsServletPlugin.getInstance, wrapping the
 * servlet context that a plugin can read while it is being created.
 */
package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.util.plugins.RegisterArgs;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

public final class WebDeterminationsServletRegisterArgs implements RegisterArgs {

	/**
	 * Set only by the constructor and never reassigned in this class, though not declared final.
	 */
	private WebDeterminationsServletContext servletContext;

	public WebDeterminationsServletRegisterArgs(WebDeterminationsServletContext servletContext) {
		super();

		this.servletContext = servletContext;
	}

	public WebDeterminationsServletContext getServletContext() {
		return servletContext;
	}

}
