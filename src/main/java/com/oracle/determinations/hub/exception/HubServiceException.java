/*
 * Unchecked failure of a hub service, with constructors for a message, a cause, both or neither.
 */
package com.oracle.determinations.hub.exception;

/**
 * A hub service could not complete the request.
 */
public class HubServiceException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public HubServiceException() {
		super();
	}

	public HubServiceException(String message) {
		super(message);
	}

	public HubServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public HubServiceException(Throwable cause) {
		// A null cause gives a null message; otherwise the cause's own message is reused.
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
