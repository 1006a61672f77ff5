package com.oracle.determinations.hub.model;

/**
 * 
 * Traits that can be attached to a user authentication
 *
 *
 */
public enum AuthTraits
{
  /**
   * This indicates that the user whose authentication information this represents is actually the GSE user.
   * Specifying this creates an authentication via {@link AuthenticationToken#makeTokenForGSEUser()}.
   */
  GSEUser,
  /**
   * This indicates the user is authenticated externally and need not exist within the hub.
   */
  ExternalAuth;
}
