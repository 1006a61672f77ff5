package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a screen or one of its controls can not be built or evaluated.
 */
public class ScreenException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public ScreenException()
	{
		super();
	}

	public ScreenException(String message)
	{
		super(message);
	}

	public ScreenException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ScreenException(Throwable cause)
	{
		super(cause);
	}
}
