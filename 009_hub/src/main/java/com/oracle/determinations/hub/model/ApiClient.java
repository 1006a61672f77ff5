/*
 * Holds the login and authorization state of one API client as a mutable bean implementing
 * AuthenticationEntity. The status code drives isEnabled and isLocked, while the admin flag and
 * collection names are read from and written to the held HubPermissions object rather than stored
 * on the client. isUser returns false to mark the entity as a client.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.Set;

public class ApiClient implements AuthenticationEntity
{
    private int id;
    private String identifier;
    private int status;
    private int invalidLogins;
    private int type;
    /**
     * Starts as an empty permissions object so getCollectionNames, isHubAdmin and setHubAdmin work
     * before setPermissions is called.
     */
    private HubPermissions permissions = new HubPermissions();
    private Date lastLoginDate;
    private boolean hubManagedPassword;
    private Date lockTimestamp;

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public void setType(int type)
    {
        // Accepts only the two client auth types; the check runs only when Java assertions are
        // enabled, otherwise any value is stored.
        assert type == AUTH_TYPE_CLIENT || type == AUTH_TYPE_CLIENT_INTERNAL_PWD;

        this.type = type;
    }

    public boolean isHubManagedPassword()
    {
        return hubManagedPassword;
    }

    public void setHubManagedPassword(boolean hubManagedPassword)
    {
        this.hubManagedPassword = hubManagedPassword;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public boolean isEnabled()
    {
        // True only for STATUS_ENABLED, so a locked, disabled or deleted client is not enabled.
        return status == STATUS_ENABLED;
    }

    @Override
    public boolean isLocked()
    {
        return status == STATUS_LOCKED;
    }

    @Override
    public void setLastLocked(Date lockTimestamp)
    {
        this.lockTimestamp = lockTimestamp;
    }

    @Override
    public Date getLastLocked()
    {
        return lockTimestamp;
    }

    @Override
    public HubPermissions getPermissions()
    {
        return permissions;
    }

    /**
     * The argument must not be null, because getCollectionNames, isHubAdmin and setHubAdmin all
     * call into the held object.
     */
    public void setPermissions(HubPermissions permissions)
    {
        this.permissions = permissions;
    }

    @Override
    public void setId(int id)
    {
        this.id = id;
    }

    @Override
    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public Set<String> getCollectionNames()
    {
        return permissions.getCollectionNames();
    }

    @Override
    public boolean isHubAdmin()
    {
        return permissions.isHubAdmin();
    }

    @Override
    public void setHubAdmin(boolean hubAdmin)
    {
        permissions.setHubAdmin(hubAdmin);
    }

    @Override
    public void setInvalidLogins(int invalidLogins)
    {
        this.invalidLogins = invalidLogins;
    }

    @Override
    public int getInvalidLogins()
    {
        return invalidLogins;
    }

    @Override
    public void setLastLogin(Date lastLoginDate)
    {
        this.lastLoginDate = lastLoginDate;
    }

    @Override
    public Date getLastLogin()
    {
        return lastLoginDate;
    }

    /**
     * Reads the same field as getLastLogin, giving a second, bean-style accessor pair for one
     * value.
     */
    public Date getLastLoginDate()
    {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate)
    {
        this.lastLoginDate = lastLoginDate;
    }

    @Override
    public boolean isUser()
    {
        return false;
    }
}
