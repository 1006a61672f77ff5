package com.oracle.determinations.util;

/**
 * An unchecked exception whose message carries the detail of its cause.
 */
public class DetailedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DetailedRuntimeException(String message) {
        super(message);
    }

    public DetailedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DetailedRuntimeException(Throwable cause) {
        super(cause.getClass().getName() + ": " + cause.getMessage(), cause);
    }
}
