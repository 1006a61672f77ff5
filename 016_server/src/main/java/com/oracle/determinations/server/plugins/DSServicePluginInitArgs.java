package com.oracle.determinations.server.plugins;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSConfig;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Contains objects that may be needed to initialize or use a plugin.
 * 
 */
public final class DSServicePluginInitArgs implements RegisterArgs {
	private InterviewRulebase rulebase = null;
	private DSConfig configuration = null;
	private DSServletContext ctx;
	
	/**
	 * Creates a new DSServicePluginInitArgs.
	 * 
	 * @param rulebase The current rulebase.
	 * @param ctx The servlet context, which also supplies the configuration.
	 */
	public DSServicePluginInitArgs(InterviewRulebase rulebase, DSServletContext ctx) {
		this.rulebase = rulebase;
		this.ctx = ctx;
		// ctx must be non-null or this throws NullPointerException. The configuration reference is
		// read once here, so if the context later returns a different config object,
		// getConfiguration still returns this one.
		this.configuration = ctx.getConfig();
	}
	
	/**
	 * Gets the ddt-rulebase.
	 * @return An InterviewRulebase representing the current ddt rulebase.
	 */
	public InterviewRulebase getRulebase() {
		return rulebase;
	}
	
	/**
	 * Gets the configuration for the server.
	 * @return A DSConfig object representing the current server configuration.
	 */
	public DSConfig getConfiguration() {
		return configuration;
	}
	
	/**
	 * Gets the servlet context.
	 * @return The servlet context.
	 */
	public DSServletContext getServletContext() {
		return ctx;
	}
}
