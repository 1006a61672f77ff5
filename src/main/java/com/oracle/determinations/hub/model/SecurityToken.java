package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * A login token issued by the hub (a row of SECURITY_TOKEN): user tokens expire after 30 idle
 * minutes, long term (refresh) tokens after longer; the system token has no user.
 */
public class SecurityToken {

  private final String userName;
  private final String tokenValue;
  private final Date createdDate;
  private final Date lastVerifiedDate;
  private final boolean longTerm;

  public SecurityToken(String userName, String tokenValue, Date createdDate, Date lastVerifiedDate, boolean longTerm) {
    this.userName = userName;
    this.tokenValue = tokenValue;
    this.createdDate = createdDate;
    this.lastVerifiedDate = lastVerifiedDate;
    this.longTerm = longTerm;
  }

  public String getUserName() {
    return userName;
  }

  public String getTokenValue() {
    return tokenValue;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public Date getLastVerifiedDate() {
    return lastVerifiedDate;
  }

  public boolean isLongTerm() {
    return longTerm;
  }
}
