package com.oracle.determinations.hub.idcs;

/**
 * Checked: a call to the identity service failed; error is the OAuth error code (e.g.
 * "invalid_scope"), the message its description.
 */
public class OAuthCallException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String error;

	public OAuthCallException(String error, String description) {
		super(description);
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
