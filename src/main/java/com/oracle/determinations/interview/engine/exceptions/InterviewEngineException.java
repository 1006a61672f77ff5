package com.oracle.determinations.interview.engine.exceptions;

/**
 * Base of the interview engine's exceptions. Unchecked: engine methods throw it (and its
 * subclasses) without declaring it.
 */
public class InterviewEngineException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InterviewEngineException()
	{
		super();
	}

	public InterviewEngineException(String message)
	{
		super(message);
	}

	public InterviewEngineException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InterviewEngineException(Throwable cause)
	{
		super(cause);
	}
}
