package com.oracle.determinations.connector.core;

/**
 * Holds the user and role that a data adaptor authorised for an interview.
 */
public interface AuthorizationContainer
{
    void setAuthorizedUser(String authorizedUser);

    void setAuthorizedRole(String authorizedRole);
}
