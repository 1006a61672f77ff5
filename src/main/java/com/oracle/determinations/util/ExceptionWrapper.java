/*
 * Holds one throwable, possibly null, for a page template to read through getters; each getter
 * checks for null itself, giving null for the message and class name but an empty string for the
 * trace and string form.
 */
package com.oracle.determinations.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows a throwable to a page template: its message, class name and stack trace as text.
 */
public class ExceptionWrapper {

    private final Throwable exception;

    public ExceptionWrapper(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    public String getMessage() {
        return exception == null ? null : exception.getMessage();
    }

    public String getClassName() {
        return exception == null ? null : exception.getClass().getName();
    }

    public String getStackTrace() {
        if (exception == null) {
            return "";
        }
        // printStackTrace writes into this in-memory writer, so the trace comes back as text
        // instead of being printed.
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    @Override
    public String toString() {
        return exception == null ? "" : exception.toString();
    }
}
