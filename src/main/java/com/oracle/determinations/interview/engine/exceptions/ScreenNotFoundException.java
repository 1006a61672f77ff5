package com.oracle.determinations.interview.engine.exceptions;

/**
 * Every constructor passes its arguments unchanged to ScreenException. The no-argument form relies
 * on ScreenException's default constructor.
 */
public class ScreenNotFoundException extends ScreenException{

	private static final long serialVersionUID = -4521229487471521933L;

	public ScreenNotFoundException() {
	
	}

	/**
	 * @param message The exception message
	 */
	public ScreenNotFoundException(String message) {
		super(message);
	
	}

	/**
	 * @param cause The cause of the exception
	 */
	public ScreenNotFoundException(Throwable cause) {
		super(cause);
		
	}

	/**
	 * @param message The exception message
	 * @param cause The cause of the exception
	 */
	public ScreenNotFoundException(String message, Throwable cause) {
		super(message, cause);
		
	}

}
