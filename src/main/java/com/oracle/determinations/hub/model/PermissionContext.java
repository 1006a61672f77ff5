/*
 * Carries the caller's identity into permission checks in one of two forms. The first is a user's
 * AuthenticationToken plus the object being checked and a mobile flag; the second is an
 * internal-system marker with no user. All fields are fixed at construction. isLoggedIn treats
 * both a present token and the internal-system marker as logged in.
 */
package com.oracle.determinations.hub.model;

/**
 * Encapsulates all required context data that a permission handler requires.
 *
 */
public final class PermissionContext {

  // The authentication token for the current user
  private final AuthenticationToken userRoles;
  private final Object objectContext;
  private final boolean internalSystemPermissionContext;
  private final boolean mobileContext;
  
  public PermissionContext(final AuthenticationToken userRoles, final Object objectContext) {
    this.userRoles = userRoles;
    this.objectContext = objectContext;
    this.mobileContext = false;
    this.internalSystemPermissionContext = false;
  }
  
  public PermissionContext(final AuthenticationToken userRoles, final Object objectContext, final boolean mobileContext) {
    this.userRoles = userRoles;
    this.objectContext = objectContext;
    this.mobileContext = mobileContext;
    this.internalSystemPermissionContext = false;
  }
  
  /**
   * Builds the same internal-system state as getInternalSystemPermissionContext: no token, no
   * object, and not mobile.
   */
  public PermissionContext(final String environmentName) {
    this.internalSystemPermissionContext = true;
    this.mobileContext = false;
    this.userRoles = null;
    this.objectContext = null;
  }
  
  private PermissionContext(final boolean internalSystemPermissionContext) {
    this.internalSystemPermissionContext = internalSystemPermissionContext;
    this.mobileContext = false;
    this.userRoles = null;
    this.objectContext = null;
  }
  
  public AuthenticationToken getUserRoles() {
    return this.userRoles;
  }

  public Object getObjectContext() {
    return this.objectContext;
  }
  
  public boolean isMobileContext() {
    return this.mobileContext;
  }
  
  public boolean isInternalSystemPermissionContext() {
    return this.internalSystemPermissionContext;
  }

  public boolean isLoggedIn() {
    return (this.userRoles != null) || this.internalSystemPermissionContext;
  }
    
  public static PermissionContext getInternalSystemPermissionContext() {
    return new PermissionContext(true);
  }
  
  /**
   * Delegates to the token, so it needs a user token to be present. On an internal-system context
   * userRoles is null and this call throws NullPointerException, whereas getUserName returns null
   * in that case.
   */
  public boolean isGSEUser() {
    return userRoles.isGSEUser();
  }

  public String getUserName() {
    if (userRoles == null) {
      return null;
    }
    else {
      return userRoles.getUserName();
    }
  }
}
