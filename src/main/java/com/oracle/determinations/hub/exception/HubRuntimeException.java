package com.oracle.determinations.hub.exception;

/**
 * Hub runtime exceptions.
 * 
 */
public class HubRuntimeException
	extends RuntimeException
{
	/**
	 * Fixed serial version; changing it stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a new exception with null as its detail message.
	 */
	public HubRuntimeException() {
		super();
	}

	/**
	 * Construct a new exception with the specified detail message.
	 *
	 * @param message the detail message
	 */
	public HubRuntimeException(String message) {
		super(message);
	}

	/**
	 * Construct a new exception with the specified detail message and cause.
	 *
	 * @param message the detail message
	 * @param cause the cause
	 */
	public HubRuntimeException(String message, Throwable cause) {
		// Use this form when wrapping a lower-level failure, so the original stack trace is kept.
		super(message, cause);
	}
}
