package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the no next state could be determined.
 */
public class ProceduralFlowStateTraversalException extends InterviewEngineException {

    /**
     * Creates a new instance with no message text or causing exception
     * 
     */
    public ProceduralFlowStateTraversalException() {
        // Thrown when traversal cannot determine the next state. Parse and construction failures
        // are reported by the separate procedural flow exceptions.
        super();
    }

    /**
     * Creates a new instance with the provided message text but no causing
     * exception
     * 
     */
    public ProceduralFlowStateTraversalException(final String message) {
        super(message);
    }

    /**
     * Creates a new instance with the provided message text and Throwable as
     * causing exception
     * 
     */
    public ProceduralFlowStateTraversalException(final String message,
                                           final Throwable cause) {
        // Describe which state traversal stopped at in message, and keep the lower-level failure
        // as the cause.
        super(message, cause);
    }

    /**
     * Creates a new instance with the provided Throwable as causing exception
     * 
     */
    public ProceduralFlowStateTraversalException(final Throwable cause) {
        super(cause);
    }

}
