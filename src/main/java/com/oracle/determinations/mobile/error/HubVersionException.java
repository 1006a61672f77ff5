package com.oracle.determinations.mobile.error;

/**
 * The hub's version is not one this client can work with.
 */
public class HubVersionException extends Exception {
    public HubVersionException(String message) {
        super(message);
    }
}
