package com.oracle.determinations.interview.engine.screens;

/**
 * The state of a control on a screen: ENABLED (shown and mandatory), OPTIONAL (shown, may be left
 * empty), READ_ONLY (shown, not editable) or HIDDEN.
 */
public enum ControlState
{
	ENABLED,
	OPTIONAL,
	READ_ONLY,
	HIDDEN;

	/**
	 * Reads a state from its screen-file name ("enabled", "optional", "read-only", "hidden");
	 * null or an unknown name gives null.
	 */
	public static ControlState fromName(String name)
	{
		if (name == null)
			return null;
		for (ControlState s : values())
		{
			if (s.name().replace('_', '-').equalsIgnoreCase(name))
				return s;
		}
		return null;
	}
}
