/*
 * Holds one OAuth token string with its kind, which are fixed at construction, plus claim details
 * such as subject, audience, scope, issuer, validity dates and nonce that callers fill in
 * afterwards through setters. The static lookup turns a two-letter code into a token kind.
 */
package com.oracle.determinations.hub.idcs;

import java.util.Date;
import java.util.Set;

public class OAuthToken {

    /**
     * Only ACCESS_TOKEN and IDENTITY_TOKEN can come from the two-letter code lookup below, so
     * REFRESH_TOKEN can only be passed to the constructor directly.
     */
    public static enum TokenType {
        ACCESS_TOKEN, IDENTITY_TOKEN, REFRESH_TOKEN
    }

    private final TokenType tokenType;
    private final String token;
    /**
     * No constructor sets these claim fields, so each stays null until its setter is called.
     */
    private String subject;
    private Date expiryDate;
    private Set<String> audience;
    private Set<String> scope;
    private Date notBeforeDate;
    private String issuer;
    private String authorizingParty;
    private String nonce;

    public OAuthToken(TokenType tokenType, String token) {
        // These asserts run only when assertions are enabled; otherwise a null type or token is
        // stored as given.
        assert tokenType != null;
        assert token != null;

        this.tokenType = tokenType;
        this.token = token;
    }

    /**
     * Get the {@link TokenType} for its short string form
     * @param tokenType Short string form of the token type
     * @return {@link TokenType} if the string is <code>"AT"</code> or <code>"IT"</code>, else <code>null</code>
     */
    public static TokenType getTokenType(String tokenType) {
        // A switch on a null String throws NullPointerException. Unknown codes return null: "AT"
        // gives ACCESS_TOKEN, "IT" gives IDENTITY_TOKEN, and "RT" or "at" give null because
        // matching is exact and case-sensitive.
        switch (tokenType) {
            case "AT":
                return TokenType.ACCESS_TOKEN;
            case "IT":
                return TokenType.IDENTITY_TOKEN;
            default:
                return null;
        }
    }

    /**
     * Get the *actual* token string.
     * @return The token string
     */
    public String getToken() {
        return token;
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public String getAuthorizingParty() {
        return authorizingParty;
    }

    public String getIssuer() {
        return issuer;
    }

    public Set<String> getScope() {
        return scope;
    }

    public void setScope(Set<String> scope) {
        this.scope = scope;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Set<String> getAudience() {
        return audience;
    }

    public void setAudience(Set<String> audienceSet) {
        this.audience = audienceSet;
    }

    public String getSubject() {
        return subject;
    }

    public Date getNotBeforeDate() {
        return notBeforeDate;
    }

    public void setNotBeforeDate(Date notBeforeDate) {
        this.notBeforeDate = notBeforeDate;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setAuthorizingParty(String authorizingParty) {
        this.authorizingParty = authorizingParty;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

}
