package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * This class is both a throwable exception and an Error value that can be reported.
 */
public class SessionRestoreException extends InterviewEngineException
		implements com.oracle.determinations.interview.engine.data.error.Error, Serializable
{
	private static final long serialVersionUID = 2413808048972408676L;

	/**
	 * @param message The message
	 */
	public SessionRestoreException(String message)
	{
		super(message);
	}

	/**
	 * @param message The message
	 * @param cause The cause of the exception
	 */
	public SessionRestoreException(String message, Throwable cause)
	{
		super(message,cause);
	}

	/**
	 * Always false, so a restore failure is never attached to any particular interview control.
	 */
	@Override
	public boolean isRelated(InterviewControl ctrl) {
		return false;
	}

}
