package com.oracle.determinations.util.contract;

/**
 * A JSON value does not meet its contract schema. The message names the field ("&lt;root&gt;"
 * for the top level).
 */
public class SchemaValidationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SchemaValidationException(String message)
	{
		super(message);
	}

	static SchemaValidationException forField(String field, String problem)
	{
		return new SchemaValidationException("Invalid value for field \"" + (field != null ? field : "<root>") + "\": " + problem);
	}
}
