package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a goal has no more screens to show.
 */
public class GoalExhaustionException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public GoalExhaustionException(String message)
	{
		super(message);
	}

	public GoalExhaustionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public GoalExhaustionException(Throwable cause)
	{
		super(cause);
	}
}
