package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;

/**
 * A session could not be resumed; carries the SessionRestoreException that says why.
 */
public class SessionResumeError extends GenericError {

	private final SessionRestoreException exception;

	public SessionResumeError(SessionRestoreException exception) {
		super(exception.getMessage(), "SessionResumeError");
		this.exception = exception;
	}

	public SessionRestoreException getException() {
		return exception;
	}
}
