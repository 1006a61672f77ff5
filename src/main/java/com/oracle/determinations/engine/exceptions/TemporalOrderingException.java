package com.oracle.determinations.engine.exceptions;

/**
 * Exception for temporal ordering errors.
 */
public final class TemporalOrderingException extends DeterminationsEngineException {

	/**
	 * Final. Unlike the base class, it has no constructor that takes only a cause.
	 */
	private static final long serialVersionUID = -7317802971461990971L;

	/**
	 * Create a temporal ordering exception with no message or cause.
	 */
	public TemporalOrderingException() {
		super();
	}
	
	/**
	 * Create a temporal ordering exception with the given message, without a cause.
	 * 
	 * @param mid        The exception message.
	 */
	public TemporalOrderingException(String mid) {
		super(mid);
	}

	/**
	 * Create a temporal ordering exception with the given message and the specified cause. 
	 * 
	 * @param mid        The exception message.
	 * @param cause      The cause of this exception.
	 */
	public TemporalOrderingException(String mid, Throwable cause) {
		super( mid, cause);
	}
}
