package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a session can not be written to or read from a checkpoint.
 */
public class SessionPersistenceException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	public SessionPersistenceException(String message)
	{
		super(message);
	}

	public SessionPersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SessionPersistenceException(Throwable cause)
	{
		super(cause);
	}
}
