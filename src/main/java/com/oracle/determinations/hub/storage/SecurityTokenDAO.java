package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SecurityToken;

import java.util.Date;

/**
 * The login tokens the hub has issued (SECURITY_TOKEN).
 */
public interface SecurityTokenDAO {

    void create(SecurityToken token) throws HubStorageException;

    /**
     * The token with this value that was verified after refDate (a long term token: after
     * longTermRefDate; with longTermRefDate null no long term token is returned), or null.
     */
    SecurityToken readFromTokenValue(String tokenValue, Date refDate, Date longTermRefDate) throws HubStorageException;

    /** The system token (the one without a user), or null. */
    SecurityToken readSystemToken() throws HubStorageException;

    /** Sets the token's last verified date; false when there is no such token. */
    boolean updateAccess(String tokenValue, Date verifiedDate) throws HubStorageException;

    /** Deletes the user's tokens last verified before minimumLastVerifiedDate and created before minimumCreatedDate. */
    void expireByUserName(String userName, Date minimumLastVerifiedDate, Date minimumCreatedDate) throws HubStorageException;

    void deleteByTokenValue(String tokenValue) throws HubStorageException;

    void deleteSystemToken() throws HubStorageException;

    void deleteAll() throws HubStorageException;
}
