package com.oracle.determinations.interview.engine.exceptions;

/**
 * Both constructors build the same message text. A null component or reason appears in it as
 * "null", through string concatenation.
 */
public class ScreenLoadingException extends InterviewEngineException
{
	private static final long serialVersionUID = -8276298851389720441L;
	
	/**
	 * @param component The component that failed to load.
	 * @param reason The reason the component failed to load.
	 */
	public ScreenLoadingException(String component, String reason) {
		super("Error loading screen component '" + component + "'. Reason: " + reason);
	}
	
	/**
	 * @param component The component that failed to load.
	 * @param reason The reason the component failed to load.
	 * @param cause The cause of the failure.
	 */
	public ScreenLoadingException(String component, String reason, Throwable cause) {
		// This is the same message as the two-argument form, with the cause kept for chaining.
		super("Error loading screen component '" + component + "'. Reason: " + reason, cause);
	}


}
