/*
 * Immutable holder that pairs an interview engine Error with its localised message text and an
 * error code; getMessage returns the localised text.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.interview.engine.data.error.Error;

public final class LocalisedError {
	private Error error;
	private String localisedString;
	private String code;
	
	public LocalisedError(Error error, String localisedString, String errorCode) {
		this.error = error;
		this.localisedString = localisedString;
		this.code = errorCode;
	}

	public Error getError() {
		return error;
	}

	public String getMessage() {
		return localisedString;
	}

	public String getCode() {
		return code;
	}

}
