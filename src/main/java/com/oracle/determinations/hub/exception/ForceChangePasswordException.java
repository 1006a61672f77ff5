package com.oracle.determinations.hub.exception;

/**
 * Checked: the user must change the password before the request is served.
 */
public class ForceChangePasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ForceChangePasswordException() {
		super();
	}

	public ForceChangePasswordException(String message) {
		super(message);
	}
}
