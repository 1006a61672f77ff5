package com.oracle.determinations.hub.runtime;

/**
 * Error messages for the logs that customers can read: one line, with the error code or the
 * cause's message, and no stack trace.
 */
public final class LoggingUtil {

    private LoggingUtil() {
    }

    public static String getLoggableErrorMessage(String errorCode, String message) {
        return errorCode == null ? message : "[" + errorCode + "] " + message;
    }

    public static String getLoggableErrorMessage(String message, Throwable cause) {
        if (cause == null) {
            return message;
        }
        Throwable root = cause;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String rootMessage = root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
        return (message + " (" + rootMessage + ")").replace('\n', ' ').replace('\r', ' ');
    }
}
