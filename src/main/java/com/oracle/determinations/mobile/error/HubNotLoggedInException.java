package com.oracle.determinations.mobile.error;

/**
 * This exception signals that an operation was attempted on the hub that required a
 * logged in user. 
 * 
 *
 */

public class HubNotLoggedInException extends Exception {
    /**
     * Carries only a message; there is no constructor taking a cause.
     */
    public HubNotLoggedInException(String message) {
        super(message);
    }
}
