package com.oracle.determinations.util.templating;

/**
 * A context entry saved before a loop or macro call replaces it, so it can be put back after.
 * {@link #EMPTY} (no name) records that there was no entry.
 */
final class TemplateContextValue
{
	static final TemplateContextValue EMPTY = new TemplateContextValue(null, null);

	private final String name;
	private final Object value;

	TemplateContextValue(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	String getName()
	{
		return name;
	}

	Object getValue()
	{
		return value;
	}
}
