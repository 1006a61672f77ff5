package com.oracle.determinations.server.plugins;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * The argument set used to initialize the service plugin.
 */
public final class DSServicePluginInitArgs implements RegisterArgs
{
	/**
	 * The constructor overwrites these null initializers on every path.
	 */
	private InterviewRulebase rulebase = null;
	private DSConfig configuration = null;
	private DSServletContext ctx;
	
	/**
	 * Creates a new instance of the DSServicePluginInitArgs class.
	 * @param rulebase The interview rulebase instance that has the same name as the rulebase being accessed.
	 * @param servletContext The servlet context that can be utilized to interact with the container.
	 */
	public DSServicePluginInitArgs(InterviewRulebase rulebase, DSServletContext servletContext)
	{
		this.rulebase = rulebase;
		this.ctx = servletContext;
		// Configuration is read from the context once, at construction. A null servletContext
		// throws NullPointerException here.
		this.configuration = servletContext.getConfig();
	}
	
	public InterviewRulebase getRulebase()
	{
		return rulebase;
	}
	
	public DSConfig getConfiguration()
	{
		return configuration;
	}
	
	public DSServletContext getServletContext()
	{
		return ctx;
	}
}
