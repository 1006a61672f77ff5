package com.oracle.determinations.mobile.error;

/**
 * The hub refused the request because the logged in user lacks the permission for it.
 */
public class HubPermissionException extends Exception {
    public HubPermissionException(String message) {
        super(message);
    }
}
