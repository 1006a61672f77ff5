package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * A password that a user has held (a row of AUTHENTICATION_PWD), kept for the password policy's
 * expiry and no-repeat rules.
 */
public class AuthenticationPassword {

  private final int authenticationId;
  private final String password;
  private final Date created;

  public AuthenticationPassword(int authenticationId, String password, Date created) {
    this.authenticationId = authenticationId;
    this.password = password;
    this.created = created;
  }

  public int getAuthenticationId() {
    return authenticationId;
  }

  /** The encoded password. */
  public String getPassword() {
    return password;
  }

  public Date getCreated() {
    return created;
  }
}
