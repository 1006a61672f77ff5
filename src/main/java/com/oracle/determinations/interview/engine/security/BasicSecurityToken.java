package com.oracle.determinations.interview.engine.security;

import com.oracle.determinations.interview.engine.SecurityToken;

/**
 * A basic SecurityToken implementation that identifies the user by the specified string identifier.
 */
public final class BasicSecurityToken implements SecurityToken {

  /**
   * Set only by the constructor and never changed afterwards, since there is no setter.
   */
  private String mUserIdentifier;
  
  /**
   * Creates a security token representing the specified user identifier.
   * 
   * @param userIdentifier  The user identifier.
   */
  public BasicSecurityToken(String userIdentifier) {
    // Stored as given; a null identifier is accepted and handed back unchanged by getIdentifier.
    mUserIdentifier = userIdentifier;
  }
  
  /**
   * @see com.oracle.determinations.interview.engine.SecurityToken#getIdentifier()
   */
  public String getIdentifier() {
    return mUserIdentifier;
  }

}
