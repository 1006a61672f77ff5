package com.oracle.determinations.mobile.error;

/**
 *  Signals that the server has a Login token that is now expired. 
 */
public class LoginTokenExpiredException extends Exception {
    /**
     * With only a cause, the message is taken from the cause's toString().
     */
    public LoginTokenExpiredException(Throwable throwable) {
        super(throwable);
    }

    public LoginTokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginTokenExpiredException(String message) {
        super(message);
    }
}
