package com.oracle.determinations.interview.engine.screens;

/**
 * A premise that always holds (ALWAYS) or never does (NEVER).
 */
public class ConstantExpression implements StateExpression
{
	private final boolean result;

	public ConstantExpression(boolean result)
	{
		this.result = result;
	}

	public boolean evaluate()
	{
		return result;
	}
}
