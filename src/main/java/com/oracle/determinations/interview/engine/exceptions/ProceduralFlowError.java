package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when the engine cannot create the procedural flow of the dialog. 
 * This is a developer or "engine designer"-level error typically related to 
 * incorrect Java code in a DocumentGenerationPlugin, unexpected Common 
 * Expression Language paths used in a ProceduralFlowListener, or any number
 * of other Interview Engine-specific details.
 */
public class ProceduralFlowError extends InterviewEngineException {

    /**
     * Creates a new instance with no message text or causing exception
     * 
     */
    public ProceduralFlowError() {
        // Despite its name this is an InterviewEngineException, not a java.lang.Error, so it is
        // caught and declared like the other engine exceptions.
        super();
    }

    /**
     * Creates a new instance with the provided message text but no causing
     * exception
     * 
     */
    public ProceduralFlowError(final String message) {
        super(message);
    }

    /**
     * Creates a new instance with the provided message text and Throwable as
     * causing exception
     * 
     */
    public ProceduralFlowError(final String message,
                                                             final Throwable cause) {
        // Keep the cause so the plugin or listener code that failed shows up in the stack trace.
        super(message, cause);
    }

    /**
     * Creates a new instance with the provided Throwable as causing exception
     * 
     */
    public ProceduralFlowError(final Throwable cause) {
        // Message handling for the cause-only form is left to the engine exception.
        super(cause);
    }

}
