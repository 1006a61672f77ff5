package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when some change to the Interview Rule Session has been detected,
 * indicating a security / integrity issue.
 *
 */
public class CorruptSessionException extends InterviewSessionException {

    /**
     * @see InterviewSessionException#InterviewSessionException(String)
     */
    public CorruptSessionException() {
        // Default text, used when the caller has no detail about the change that was detected.
        super("A unauthorised change to the Rule Session has been detected.");
    }

    /**
     * @see InterviewSessionException#InterviewSessionException(String)
     */
    public CorruptSessionException(final String msg) {
        // Use this when the detected change can be described more precisely.
        super(msg);
    }

}
