/*
 * Immutable holder that pairs an interview engine Warning with its localised message text and a
 * code; getMessage returns the localised text rather than anything from the Warning.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.interview.engine.data.error.Warning;

public class LocalisedWarning {
	private Warning warning;
	private String localisedMessage;
	private String code;

	public LocalisedWarning(Warning warning, String localisedMessage, String code) {
		this.warning = warning;
		this.localisedMessage = localisedMessage;
		this.code = code;
	}

	public Warning getWarning() {
		return warning;
	}

	public String getMessage() {
		return localisedMessage;
	}

	public String getCode() {
		return code;
	}
}
