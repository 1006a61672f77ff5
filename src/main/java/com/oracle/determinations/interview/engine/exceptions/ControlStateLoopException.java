package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when control states on a screen keep changing each other and never settle.
 */
public class ControlStateLoopException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public ControlStateLoopException(String message)
	{
		super(message);
	}

	public ControlStateLoopException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ControlStateLoopException(Throwable cause)
	{
		super(cause);
	}
}
