package com.oracle.determinations.interview.engine.data.error;

/**
 * A screen was submitted with a longitude or latitude, but the screen has no attribute for it.
 */
public class InvalidLocationDataError extends GenericError {

	public InvalidLocationDataError() {
		super("Location data was submitted for a screen that does not collect it.", "InvalidLocationDataError");
	}
}
