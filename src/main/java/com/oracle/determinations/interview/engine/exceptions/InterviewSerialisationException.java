/*
 * Unchecked like every InterviewEngineException, so callers need not declare it; each of the three
 * constructors passes its message and cause straight to that base class.
 */
package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when an interview session can not be serialised.
 */
public class InterviewSerialisationException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public InterviewSerialisationException(String message)
	{
		super(message);
	}

	public InterviewSerialisationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InterviewSerialisationException(Throwable cause)
	{
		super(cause);
	}
}
