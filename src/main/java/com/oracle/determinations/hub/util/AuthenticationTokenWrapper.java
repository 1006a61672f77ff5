package com.oracle.determinations.hub.util;

import com.nimbusds.jwt.JWTClaimsSet;
import com.oracle.determinations.hub.model.AuthenticationToken;

/**
 * 
 * A wrapper class that is being used to carry both the JWTClaimsSet and the AuthenticationToken object;
 */
public class AuthenticationTokenWrapper {

  /**
   * The fields are final and cannot be reassigned, but the objects they refer to can still change.
   */
  public final AuthenticationToken auth;
  public final JWTClaimsSet claims;
  
  
  
  /**
   * Both references are stored as given, with no null check, so either field may be null.
   */
  public AuthenticationTokenWrapper(AuthenticationToken auth, JWTClaimsSet claims)
  {
    this.auth = auth;
    this.claims = claims;    
  }
}
