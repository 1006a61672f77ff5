/*
 * Declares how a user identifier is turned into a security token.
 */
package com.oracle.determinations.interview.engine;

public interface SecurityService {

    public abstract SecurityToken authenticateUser(String userID);
}
