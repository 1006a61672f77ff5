/*
 * A checked exception for failed logins that supplies the message code LoginFailed and an optional
 * user name argument through CodedMessage. The constructors differ only in which of message, user
 * name and locked flag they set. The defaults are a generic message, no user name and not locked.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class LoginFailedException extends Exception implements CodedMessage {

    private final String userName;

    private final boolean locked;

    private static final long serialVersionUID = 1L;

    public LoginFailedException() {
        super("The login attempt has failed");
        this.userName = null;
        this.locked = false;
    }

    public LoginFailedException(String message) {
        super(message);
        this.userName = null;
        this.locked = false;
    }

    public LoginFailedException(String message,  String userName) {
        super(message);
        this.userName = userName;
        this.locked =false;
    }

    public LoginFailedException(String message,  String userName, boolean isLocked) {
        super(message);
        this.userName = userName;
        this.locked =isLocked;
    }

    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getMessageCode() {
        return "LoginFailed";
    }

    public boolean getLocked() {
        return this.locked;
    }

    @Override
    public String[] getArgumentNames() {
        // The name list and the argument list stay parallel: one UserName entry paired with the
        // user name when one is present, otherwise both lists are empty.
        if (this.userName != null){
            return new String[]{"UserName"};
        } else {
            return new String[]{};
        }
    }

    @Override
    public Object[] getMessageArgs() {
        if (this.userName != null){
            return new Object[]{this.userName};
        } else {
            return new Object[]{};
        }
    }
}
