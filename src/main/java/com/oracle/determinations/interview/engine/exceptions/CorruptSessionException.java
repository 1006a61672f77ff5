/*
 * Exception for an interview session whose rule session has been changed without authorisation;
 * callers may pass their own message in place of the default one.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class CorruptSessionException extends com.oracle.determinations.interview.engine.exceptions.InterviewSessionException {

    private static final long serialVersionUID = 8807445919377694635L;

    public CorruptSessionException() {
        super("A unauthorised change to the Rule Session has been detected.");
    }

    public CorruptSessionException(String msg) {
        super(msg);
    }
}
