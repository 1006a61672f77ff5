package com.oracle.determinations.hub.model;

import java.util.Date;
import java.util.Set;

/**
 * This class represents a remote application that interacts with CA Hub
 * through one of its various interfaces.
 */
public class ApiClient implements AuthenticationEntity
{
  private int id;
  private String identifier;
  private int status;
  private int invalidLogins;
  private int type;
  /**
   * Starts non-null so getCollectionNames and isHubAdmin work before setPermissions is called.
   * Passing null to setPermissions makes both throw NullPointerException.
   */
  private HubPermissions permissions = new HubPermissions();
  private Date lastLoginDate;
  private boolean hubManagedPassword;
  private Date lockTimestamp;
  private String associatedDataServiceName;

  @Override
  public int getType()
  {
    return type;
  }

  @Override
  public void setType(int type)
  {
    // Only types 1 and 2 are supported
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
    // Only status 0 counts as enabled. Every other value, including the 3 that isLocked tests for,
    // reports as not enabled.
    return status == STATUS_ENABLED;
  }

  @Override
  public boolean isLocked()
  {
    return status == STATUS_LOCKED;
  }

  @Override
  public void setLastLocked(Date lock)
  {
    this.lockTimestamp = lock;
  }

  @Override
  public Date getLastLocked()
  {
    return this.lockTimestamp;
  }

  @Override
  public HubPermissions getPermissions()
  {
    return permissions;
  }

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
    return this.permissions.getCollectionNames();
  }

  @Override
  public boolean isHubAdmin()
  {
    return this.permissions.isHubAdmin();
  }

  @Override
  public void setHubAdmin(boolean admin)
  {
    // This writes into the current permissions object, so it is lost if setPermissions replaces
    // that object afterwards.
    this.permissions.setHubAdmin(admin);
  }

  @Override
  public void setInvalidLogins(int invalidLogins)
  {
    this.invalidLogins = invalidLogins;
  }

  @Override
  public int getInvalidLogins()
  {
    return this.invalidLogins;
  }

  @Override
  public void setLastLogin(Date d)
  {
    // getLastLogin/setLastLogin and getLastLoginDate/setLastLoginDate share this one field.
    lastLoginDate = d;
  }

  @Override
  public Date getLastLogin()
  {
    return lastLoginDate;
  }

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

  /**
   * Sets the name of the data service that this entity has been granted explicit
   * execution permission on.
   * 
   * @param name the name of the data service, or null if no data service
   */
  public void setAssociatedDataServiceName(String name)
  {
    this.associatedDataServiceName = name;
  }

  /**
   * Returns the name of the data service that this entity has been granted 
   * explicit execution permission on.
   * 
   * @return the name of the data service, or null
   */
  public String getAssociatedDataServiceName()
  {
    return this.associatedDataServiceName;
  }

  public boolean hasAssociatedDataService()
  {
    // Only null means no data service; an empty name still counts as associated.
    return this.associatedDataServiceName != null;
  }
}
