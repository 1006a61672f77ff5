/*
 * Unchecked storage failure, with constructors for a message, a cause, both or neither.
 */
package com.oracle.determinations.hub.exception;

/**
 * Reading or writing the hub database failed.
 */
public class HubStorageException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public HubStorageException() {
		super();
	}

	public HubStorageException(String message) {
		super(message);
	}

	public HubStorageException(String message, Throwable cause) {
		super(message, cause);
	}

	public HubStorageException(Throwable cause) {
		// Copies the cause's message as its own, or leaves the message null when the cause is
		// null.
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
