package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the caller is not allowed to perform an interview operation.
 */
public class InterviewSecurityException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public InterviewSecurityException(String message)
	{
		super(message);
	}

	public InterviewSecurityException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public InterviewSecurityException(Throwable cause)
	{
		super(cause);
	}
}
