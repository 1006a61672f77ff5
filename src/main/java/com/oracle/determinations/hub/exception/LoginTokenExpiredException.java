/*
 * Checked exception for a missing or expired login token, coded LoginTokenExpired with no message
 * arguments.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

/**
 * Checked: the login token was not found or has expired.
 */
public class LoginTokenExpiredException extends Exception implements CodedMessage {

	private static final long serialVersionUID = 1L;

	public LoginTokenExpiredException() {
		super("The login token has expired");
	}

	public LoginTokenExpiredException(String message) {
		super(message);
	}

	@Override
	public String getMessageCode() {
		return "LoginTokenExpired";
	}

	@Override
	public String[] getArgumentNames() {
		// A new empty array on each call; there is no per-instance argument state to return.
		return new String[0];
	}

	@Override
	public Object[] getMessageArgs() {
		return new Object[0];
	}
}
