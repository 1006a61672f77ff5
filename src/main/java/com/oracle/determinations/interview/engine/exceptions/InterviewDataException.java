package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the supplied interview data, e.g. server parameters, is not usable by the Interview Engine
 *
 */
public class InterviewDataException extends InterviewEngineException {

    /**
     * @see InterviewEngineException#InterviewEngineException()
     */
    public InterviewDataException() {
        // All constructors pass their arguments unchanged to the engine exception, so message and
        // cause behave exactly as they do there.
        super();
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String)
     */
    public InterviewDataException(final String message) {
        super(message);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String,Throwable)
     */
    public InterviewDataException(final String message, final Throwable cause) {
        // Keep the parsing or lookup failure as the cause when rejecting the supplied data.
        super(message, cause);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(Throwable)
     */
    public InterviewDataException(final Throwable cause) {
        super(cause);
    }

}
