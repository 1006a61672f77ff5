package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the screens could not be loaded.
 *
 */
public class ScreenLoadingException extends InterviewEngineException {

    /**
     * Creates a new instance with the provided reason.
     *
     * @param component The screen component that resulted in the error.
     * @param reason The reason the screen was not a valid supported screen component.
     *
     */
    public ScreenLoadingException(final String component, final String reason) {
        // For example: "Error loading screen component 'button'. Reason: unsupported".
        super("Error loading screen component '" + component + "'. Reason: " + reason);
    }


    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param component The screen component that resulted in the error.
     * @param reason The reason the screen was not a valid supported screen component.
     * @param cause The causing exception.
     *
     */
    public ScreenLoadingException(final String component,
                                  final String reason,
                                  final Throwable cause) {
        // Same message as the two-argument form, with the underlying failure kept as the cause.
        super("Error loading screen component '" + component + "'. Reason: " + reason, cause);
    }

}
