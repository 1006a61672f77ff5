package com.oracle.determinations.util;

/**
 * An illegal argument whose message carries the detail of what was wrong.
 */
public class DetailedIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public DetailedIllegalArgumentException(String message) {
        super(message);
    }

    public DetailedIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
