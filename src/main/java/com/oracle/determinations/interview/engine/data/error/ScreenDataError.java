package com.oracle.determinations.interview.engine.data.error;

/**
 * Data from a screen could not be set in the session.
 */
public class ScreenDataError extends GenericError {

	public ScreenDataError(String message) {
		super(message, "ScreenDataError");
	}
}
