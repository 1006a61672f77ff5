package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a listener fails to process the requested resource. The listener can be 
 * used to populate rulebases, rulesets, resources, etc. Readable content must be convertible to a 
 * byte array (e.g. not an <code>InputStream</code>); binary content can remain as an <code>InputStream</code>.
 */
public class ResourceListenerException extends InterviewEngineException {

    /**
     * @see InterviewEngineException#InterviewEngineException(String)
     */
    public ResourceListenerException(final String message) {
        // For a listener that cannot turn readable content into a byte array, or cannot supply the
        // resource at all.
        super(message);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String, Throwable)
     */
    public ResourceListenerException(final String message, final Throwable cause) {
        // Keep the original read or conversion failure as the cause.
        super(message, cause);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(Throwable)
     */
    public ResourceListenerException(final Throwable cause) {
        // Message handling for the cause-only form is left to the engine exception.
        super(cause);
    }

}
