/*
 * Reports a failed rules run under a fixed error type and keeps the exception that caused it.
 */
package com.oracle.determinations.interview.engine.data.error;

/**
 * Running the rules failed.
 */
public class ThinkError extends GenericError {

	private final Exception cause;

	public ThinkError(String message, Exception cause) {
		super(message, "ThinkError");
		this.cause = cause;
	}

	public Exception getCause() {
		return cause;
	}
}
