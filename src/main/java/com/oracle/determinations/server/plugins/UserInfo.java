package com.oracle.determinations.server.plugins;

/**
 * What HubDSSecurityProvider remembers of a login that the hub accepted: the identifier with
 * either the access token and its expiry, or the encoded password. A password entry is kept for
 * five minutes, the time the hub's runtime link gives its own login answers.
 */
public class UserInfo {

    static final long PASSWORD_EXPIRY_MILLIS = 5 * 60 * 1000;

    private final String identifier;
    private final String token;
    private final String password;
    private final long expiry;

    public UserInfo(String identifier, String token, long expiry) {
        this.identifier = identifier;
        this.token = token;
        this.password = null;
        this.expiry = expiry;
    }

    public UserInfo(String identifier, String encodedPassword) {
        this.identifier = identifier;
        this.token = null;
        this.password = encodedPassword;
        this.expiry = System.currentTimeMillis() + PASSWORD_EXPIRY_MILLIS;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expiry;
    }
}
