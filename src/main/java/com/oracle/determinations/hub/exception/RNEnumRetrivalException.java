package com.oracle.determinations.hub.exception;

/**
 * Enumeration values could not be read from a service-cloud connection.
 */
public class RNEnumRetrivalException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public RNEnumRetrivalException(String message) {
		super(message);
	}

	public RNEnumRetrivalException(String message, Throwable cause) {
		super(message, cause);
	}
}
