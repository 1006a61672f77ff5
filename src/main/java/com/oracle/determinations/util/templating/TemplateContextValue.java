package com.oracle.determinations.util.templating;

/**
 * A context entry saved before a loop or macro call replaces it, so it can be put back after.
 * One made by {@link #empty(String)} records that the name had no entry.
 */
final class TemplateContextValue
{
	private final String name;
	private final Object value;
	private final boolean empty;

	TemplateContextValue(String name, Object value)
	{
		this(name, value, false);
	}

	private TemplateContextValue(String name, Object value, boolean empty)
	{
		this.name = name;
		this.value = value;
		this.empty = empty;
	}

	static TemplateContextValue empty(String name)
	{
		return new TemplateContextValue(name, null, true);
	}

	boolean isEmpty()
	{
		return empty;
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
