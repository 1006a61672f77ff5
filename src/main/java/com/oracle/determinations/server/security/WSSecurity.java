package com.oracle.determinations.server.security;

import java.util.Date;

/**
 * Mutable holder for one WS-Security header. Defaults are an empty actor, mustUnderstand false, no
 * tokens and no timestamp. Every setter stores its argument as given, null included.
 */
public class WSSecurity {
    private String actor = "";
    private boolean mustUnderstand = false;
    private WSSUsernameToken token = null;
    private WSSBinarySecurityToken binaryToken = null;
    private Date created = null;
    private Date expires = null;
    private String timestampId = null;

    public WSSecurity() {
    }

    public WSSecurity(String actor, boolean mustUnderstand) {
        this.actor = actor;
        this.mustUnderstand = mustUnderstand;
    }

    /**
     * @return the binaryToken
     */
    public WSSBinarySecurityToken getBinaryToken() {
        return this.binaryToken;
    }

    /**
     * @return the actor
     */
    public String getActor() {
        return this.actor;
    }

    /**
     * @return the mustUnderstand
     */
    public boolean isMustUnderstand() {
        return this.mustUnderstand;
    }

    /**
     * @return the token
     */
    public WSSUsernameToken getToken() {
        return this.token;
    }

    /**
     * @return the created
     */
    public Date getCreated() {
        return this.created;
    }

    /**
     * @return the expires
     */
    public Date getExpires() {
        return this.expires;
    }

    /**
     * @return the timestampId
     */
    public String getTimestampId() {
        return this.timestampId;
    }
    
    /**
     * @return the binarySecurityToken
     */
    public WSSBinarySecurityToken getBinarySecurityToken() {
        // Reads the same field as getBinaryToken; both return what setBinarySecurityToken stored.
        return this.binaryToken;
    }

    /**
     * @param created the created to set
     */
    public void setCreated(Date created) {
        // The Date is kept by reference, so later changes made through the caller's object show
        // here.
        this.created = created;
    }

    /**
     * @param expires the expires to set
     */
    public void setExpires(Date expires) {
        this.expires = expires;
    }

    /**
     * @param timestampId the timestampId to set
     */
    public void setTimestampId(String timestampId) {
        this.timestampId = timestampId;
    }

    /**
     * @param actor the actor to set
     */
    public void setActor(String actor) {
        this.actor = actor;
    }

    /**
     * @param mustUnderstand the mustUnderstand to set
     */
    public void setMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    /**
     * @param token the token to set
     */
    public void setToken(WSSUsernameToken token) {
        this.token = token;
    }
    
    /**
     * @param binaryToken the binaryToken to set
     */
    public void setBinarySecurityToken(WSSBinarySecurityToken binaryToken) {
        this.binaryToken = binaryToken;
    }
}
