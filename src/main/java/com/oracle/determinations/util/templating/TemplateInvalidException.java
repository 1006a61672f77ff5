/*
 * Unchecked exception for template failures, so callers need not declare it; the constructors hand
 * their message and cause to RuntimeException.
 */
package com.oracle.determinations.util.templating;

/**
 * A template cannot be found, read or parsed.
 */
public class TemplateInvalidException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public TemplateInvalidException(String message)
	{
		super(message);
	}

	public TemplateInvalidException(Throwable cause)
	{
		// The cause's own message becomes this message, and a null cause leaves both null.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public TemplateInvalidException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
