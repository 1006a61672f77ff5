/*
 * Turns a user identifier into a security token by wrapping it in a new BasicSecurityToken.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.interview.engine.SecurityService;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.security.BasicSecurityToken;

/**
 * A local implementation of {@link SecurityService}.
 *
 */
public final class LocalSecurityService implements SecurityService
{

    @Override
    public SecurityToken authenticateUser(String userIdentifier) {
        // Each call builds a fresh token from the identifier alone.
        return new BasicSecurityToken(userIdentifier);
    }
}
