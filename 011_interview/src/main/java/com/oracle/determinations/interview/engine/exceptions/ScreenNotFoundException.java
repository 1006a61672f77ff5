package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the requested screen is not part of the Scenario.
 *
 */
public class ScreenNotFoundException extends ScreenException {

    /**
     * @see ScreenException#ScreenException()
     */
    public ScreenNotFoundException() {
        // All constructors pass their arguments unchanged to ScreenException, so message and cause
        // behave exactly as they do there.
        super();
    }

    /**
     * @see ScreenException#ScreenException(String)
     */
    public ScreenNotFoundException(final String message) {
        super(message);
    }

    /**
     * @see ScreenException#ScreenException(String,Throwable)
     */
    public ScreenNotFoundException(final String message, final Throwable cause) {
        // Keep the lookup failure as the cause when the requested screen is missing.
        super(message, cause);
    }

    /**
     * @see ScreenException#ScreenException(Throwable)
     */
    public ScreenNotFoundException(final Throwable cause) {
        super(cause);
    }

}
