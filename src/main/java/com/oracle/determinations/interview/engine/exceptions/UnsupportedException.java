package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when an operation is not supported by this object or by the rulebase in use.
 */
public class UnsupportedException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public UnsupportedException()
	{
		super();
	}

	public UnsupportedException(String message)
	{
		super(message);
	}
}
