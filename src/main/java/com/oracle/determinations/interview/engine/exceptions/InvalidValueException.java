package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when an invalid value for value the interview engine is detected.
 */
public class InvalidValueException extends InterviewEngineException {

    public InvalidValueException(final Object value) {
        // A null value is reported as "unknown" rather than "null".
        super("Invalid value: " + (value == null ? "unknown" : value.toString()));
    }

}
