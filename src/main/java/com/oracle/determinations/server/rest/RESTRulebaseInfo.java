/*
 * Pairs a RulebaseInfo with a URI. Instances come only from createInstance, because the
 * constructor is private.
 */
package com.oracle.determinations.server.rest;

import com.oracle.determinations.interview.engine.RulebaseInfo;

public class RESTRulebaseInfo
{
	private final String uri;
	private final RulebaseInfo info;

	private RESTRulebaseInfo(String uri, RulebaseInfo info)
	{
		this.uri = uri;
		this.info = info;
	}

	public String getURI()
	{
		return uri;
	}

	public String getName()
	{
		return this.info.getName();
	}

	public RulebaseInfo getRulebaseInfo() 
	{
		return this.info;		
	}
	
	public static final RESTRulebaseInfo createInstance(RulebaseInfo rulebaseInfo)
	{
		// The URI is the rulebase name, so getURI and getName give the same text when the object
		// is built. A null rulebaseInfo throws a NullPointerException here.
		RESTRulebaseInfo restInstance = new RESTRulebaseInfo(rulebaseInfo.getName(), rulebaseInfo);
		return restInstance;
	}
}
