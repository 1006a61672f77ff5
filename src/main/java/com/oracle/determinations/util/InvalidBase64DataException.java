package com.oracle.determinations.util;

/**
 * Thrown when text handed to {@link Base64#decode(CharSequence)} is not valid base 64.
 */
public class InvalidBase64DataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidBase64DataException(String message) {
        super(message);
    }

    public InvalidBase64DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
