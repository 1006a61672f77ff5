package com.oracle.determinations.interview.engine.screens;

/**
 * When a screen of a screen order is shown: ALWAYS, or only while it collects RELEVANT
 * information that is still unknown.
 */
public enum ShowScreenState
{
	ALWAYS,
	RELEVANT;

	/**
	 * "always" (any case) gives ALWAYS; anything else, null included, gives RELEVANT.
	 */
	public static ShowScreenState fromName(String name)
	{
		return "always".equalsIgnoreCase(name) ? ALWAYS : RELEVANT;
	}
}
