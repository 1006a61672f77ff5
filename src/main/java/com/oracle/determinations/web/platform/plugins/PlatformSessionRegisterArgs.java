package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * A RegisterArgs concrete class that supplies a session context.
 * 
 */
public final class PlatformSessionRegisterArgs implements RegisterArgs {

	/**
	 * The context is stored as given. The constructor does not check it for null, so getContext
	 * can return null.
	 */
	private SessionContext ctx;

	/**
	 * Constructs a new PlatformSessionRegisterArg using the argument supplied
	 * 
	 * @param ctx
	 *            The SessionContext to construct this class with.
	 */
	public PlatformSessionRegisterArgs(SessionContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Get the context object encapsulated by this class
	 * 
	 * @return A SessionContext
	 */
	public SessionContext getContext() {
		return this.ctx;
	}
}
