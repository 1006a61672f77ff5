package com.oracle.determinations.mobile.error;

/**
 * A request to the hub failed or gave an answer that could not be used.
 */
public class HubException extends Exception {
    public HubException(String message) {
        super(message);
    }

    public HubException(String message, Throwable cause) {
        super(message, cause);
    }
}
