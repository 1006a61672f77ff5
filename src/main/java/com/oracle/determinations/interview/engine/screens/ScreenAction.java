package com.oracle.determinations.interview.engine.screens;

/**
 * What happens when a screen is left: SUBMIT moves on to the next screen of the screen order;
 * STOP keeps the interview on this screen, and a goal standing on it is known.
 */
public enum ScreenAction
{
	SUBMIT,
	STOP;

	/**
	 * "stop" (any case) gives STOP; anything else, null included, gives SUBMIT.
	 */
	public static ScreenAction fromName(String name)
	{
		return "stop".equalsIgnoreCase(name) ? STOP : SUBMIT;
	}
}
