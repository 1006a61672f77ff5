package com.oracle.determinations.server.security;

import java.util.Date;

/**
 * The UsernameToken of a WS-Security header: user name, password with its type, nonce with its
 * encoding type, and creation time. Every setter stores its argument as given, null included.
 */
public class WSSUsernameToken {
    private String id = "";
    private String username = null;
    private String password = null;
    private String passwordType = null;
    private String nounce = null;
    private String nounceEncodingType = null;
    private Date created = null;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the password type, such as wsse:PasswordText
     */
    public String getPasswordType() {
        return this.passwordType;
    }

    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }

    public String getNounce() {
        return this.nounce;
    }

    public void setNounce(String nounce) {
        this.nounce = nounce;
    }

    public String getNounceEncodingType() {
        return this.nounceEncodingType;
    }

    public void setNounceEncodingType(String nounceEncodingType) {
        this.nounceEncodingType = nounceEncodingType;
    }

    public Date getCreated() {
        return this.created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
