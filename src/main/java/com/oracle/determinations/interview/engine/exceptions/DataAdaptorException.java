package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a data adaptor implementation encounters an error.
 *
 */
public class DataAdaptorException extends InterviewEngineException {

    /**
     * @see InterviewEngineException#InterviewEngineException()
     */
    public DataAdaptorException() {
        // All constructors pass their arguments unchanged to the engine exception, so message and
        // cause behave exactly as they do there.
        super();
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String)
     */
    public DataAdaptorException(final String message) {
        super(message);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String,Throwable)
     */
    public DataAdaptorException(final String message, final Throwable cause) {
        // Prefer this form so the underlying adaptor failure stays on the stack trace as the
        // cause.
        super(message, cause);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(Throwable)
     */
    public DataAdaptorException(final Throwable cause) {
        super(cause);
    }


}
