package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.TransactionResult;

/**
 * Thrown when an interview session can not be created or used. It can carry the
 * TransactionResult whose errors caused it.
 */
public class InterviewSessionException extends InterviewEngineException
{
	private static final long serialVersionUID = 1L;

	private final TransactionResult result;

	public InterviewSessionException(String message)
	{
		this(message, new TransactionResult());
	}

	public InterviewSessionException(String message, TransactionResult result)
	{
		super(message);
		this.result = result;
	}

	public TransactionResult getResult()
	{
		return result;
	}
}
