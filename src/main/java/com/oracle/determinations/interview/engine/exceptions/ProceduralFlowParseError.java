package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the procedural flow can not be parsed.
 */
public class ProceduralFlowParseError extends InterviewEngineException {

    /**
     * Creates a new instance with no message text or causing exception
     * 
     */
    public ProceduralFlowParseError() {
        // Despite its name this is an InterviewEngineException, not a java.lang.Error. It covers
        // parsing only; flow construction failures use the procedural flow error.
        super();
    }

    /**
     * Creates a new instance with the provided message text but no causing
     * exception
     * 
     */
    public ProceduralFlowParseError(final String message) {
        super(message);
    }

    /**
     * Creates a new instance with the provided message text and Throwable as
     * causing exception
     * 
     */
    public ProceduralFlowParseError(final String message,
                                           final Throwable cause) {
        // Keep the parser's own failure as the cause.
        super(message, cause);
    }

    /**
     * Creates a new instance with the provided Throwable as causing exception
     * 
     */
    public ProceduralFlowParseError(final Throwable cause) {
        super(cause);
    }

}
