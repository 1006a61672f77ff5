/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.oracle.determinations.remote;

public class SessionDataUuidException extends RuntimeException {
    private static final long serialVersionUID = 7901479973828834799L;

    public SessionDataUuidException(String message) {
        super(message);
    }
}
