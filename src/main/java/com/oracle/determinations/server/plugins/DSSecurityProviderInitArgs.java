/*
 * Passes the servlet context to getInstance of a DSSecurityProvider as registration arguments. The
 * context is fixed at construction and read through getCtx.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * The security provider init arguments.
 */
public final class DSSecurityProviderInitArgs implements RegisterArgs
{
	private DSServletContext ctx;
	
	public DSSecurityProviderInitArgs(DSServletContext ctx)
	{
		this.ctx = ctx;
	}
	
	public DSServletContext getCtx()
	{
		return ctx;
	}
}
