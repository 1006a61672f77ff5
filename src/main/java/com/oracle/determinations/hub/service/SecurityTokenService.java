/*
 * Declares the hub's token operations: issuing user and long term tokens, revoking them by value
 * or by identifier, and checking a token value to get back the entity it stands for.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.SecurityToken;

/**
 * Issues, verifies and revokes the hub's login tokens (user, long term and system tokens).
 */
public interface SecurityTokenService
{
    SecurityToken issueLongTermToken(String userName) throws HubRuntimeException;

    SecurityToken issueUserToken(String identifier) throws HubRuntimeException;

    void revokeToken(String tokenValue) throws HubRuntimeException;

    void revokeTokenByIdentifier(String userName) throws HubRuntimeException;

    /**
     * Answers only yes or no and declares just HubStorageException, unlike the other checks, which
     * return the matching AuthenticationEntity.
     */
    boolean verifySystemToken(String tokenValue) throws HubStorageException;

    /**
     * verifyToken, verifyLongTermToken and verifyClientToken each map a token value to an
     * AuthenticationEntity and may throw LoginTokenExpiredException.
     */
    AuthenticationEntity verifyToken(String tokenValue) throws LoginTokenExpiredException, HubServiceException, HubStorageException;

    AuthenticationEntity verifyLongTermToken(String tokenValue) throws LoginTokenExpiredException, HubServiceException, HubStorageException;

    /**
     * Gives the system token as its String value, the form that verifySystemToken takes, not as a
     * SecurityToken.
     */
    String _getSystemTokenValue() throws HubServiceException, HubStorageException, HubRuntimeException;

    AuthenticationEntity verifyClientToken(String tokenValue, boolean clientOnly) throws LoginTokenExpiredException, HubServiceException, HubStorageException;
}
