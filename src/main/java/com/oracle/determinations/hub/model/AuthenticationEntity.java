/*
 * Declares the contract for an authenticated Hub principal, user or API client, with integer codes
 * for its type and status and accessors for identity, lock time, failed logins, last login and
 * admin state.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * Common methods for Hub user and client authentication and authorization.
 * See {@link ApiClient} for a client implementation.
 */
public interface AuthenticationEntity extends HubCollectionMember
{
    /**
     * ApiClient.setType asserts one of the two client codes, so AUTH_TYPE_USER is not valid for a
     * client.
     */
    public static final int AUTH_TYPE_USER = 0;
    public static final int AUTH_TYPE_CLIENT_INTERNAL_PWD = 1;
    public static final int AUTH_TYPE_CLIENT = 2;

    /**
     * ApiClient treats only STATUS_ENABLED as enabled and only STATUS_LOCKED as locked.
     */
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_DISABLED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_LOCKED = 3;

    public static final int NO_CHANGE_PASSWORD = 0;
    public static final int CHANGE_PASSWORD = 1;

    public static final int PASSWORD_STATUS_PREVIOUS = 0;
    public static final int PASSWORD_STATUS_CURRENT = 1;

    void setType(int type);

    int getType();

    void setId(int id);

    int getId();

    void setIdentifier(String identifier);

    String getIdentifier();

    void setStatus(int status);

    int getStatus();

    boolean isEnabled();

    boolean isLocked();

    void setLastLocked(Date lockTimestamp);

    Date getLastLocked();

    void setInvalidLogins(int invalidLogins);

    int getInvalidLogins();

    void setHubAdmin(boolean hubAdmin);

    boolean isHubAdmin();

    void setLastLogin(Date lastLoginDate);

    Date getLastLogin();

    HubPermissions getPermissions();

  /**
   * Tells users from clients; ApiClient returns false.
   */
  boolean isUser();
}
