package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import javax.servlet.http.HttpServletRequest;

/**
 * The event to be raised when an embed js request is fired.
 */
public class EmbedJSRequestEvent implements InstrumentationEvent
{
	private final String rulebase;			// owning rulebase
	/**
	 * Final, so the request cannot be swapped after construction.
	 */
	private final HttpServletRequest httpRequest;
	
	/**
	 * Creates a new instance of the EmbedJSRequestEvent class.
	 * @param httpRequest The HTTP request.
	 * @param rulebase Name of rulebase.
	 */
	public EmbedJSRequestEvent(final HttpServletRequest httpRequest, final String rulebase)
	{
		this.httpRequest = httpRequest;
		this.rulebase = rulebase;
	}
	
	/**
	 * Returns the name exactly as passed to the constructor. The field is final, so the name never
	 * changes afterwards.
	 */
	public String getRulebaseName() 
	{
		return rulebase;
	}
	
	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}
}
