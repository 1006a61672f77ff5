/*
 * Holds a rulebase's deployment info together with an input stream; both references are fixed at
 * construction.
 */
package com.oracle.determinations.interview.engine;

import java.io.InputStream;

public final class RulebaseInfoStream
{
	private final RulebaseInfo info;
	private final InputStream stream;
	
	/**
	 * Neither argument is checked, so either getter can return null.
	 */
	public RulebaseInfoStream(RulebaseInfo info, InputStream stream)
	{
		this.info = info;
		this.stream = stream;
	}

	public RulebaseInfo getInfo()
	{
		return info;
	}

	public InputStream getStream()
	{
		return stream;
	}
}
