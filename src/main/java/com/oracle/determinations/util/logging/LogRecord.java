/*
 * Holds one action's data: four identity fields fixed at construction, a timestamp taken when the
 * record is created, and optional request details set afterwards that stay null until set.
 * ActionCaptureServiceActionLogger.formatRecord reads the getters in a fixed order to build one
 * tab-separated line, and writes an empty value for any null.
 */
package com.oracle.determinations.util.logging;

import java.util.Date;

/**
 * One usage record of the action log: which product did what, for whom and from where.
 */
public class LogRecord {

  private final String product;
  private final String version;
  private final String subject;
  private final String verb;
  /**
   * The time is the moment of construction, not of logging; getTimestamp hands out this same
   * mutable Date, so a caller that changes it changes the record.
   */
  private final Date timestamp = new Date();
  private String deploymentName;
  private String objectValue;
  private String sessionId;
  private String url;
  private String referrer;
  private String userAgent;
  private String ipSender;
  private String ipSenderHost;
  private String ipForwardedFor;

  public LogRecord(String product, String version, String subject, String verb) {
    this.product = product;
    this.version = version;
    this.subject = subject;
    this.verb = verb;
  }

  public String getProduct() {
    return product;
  }

  public String getVersion() {
    return version;
  }

  public String getSubject() {
    return subject;
  }

  public String getVerb() {
    return verb;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getDeploymentName() {
    return deploymentName;
  }

  public void setDeploymentName(String deploymentName) {
    this.deploymentName = deploymentName;
  }

  public String getObjectValue() {
    return objectValue;
  }

  public void setObjectValue(String objectValue) {
    this.objectValue = objectValue;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getReferrer() {
    return referrer;
  }

  public void setReferrer(String referrer) {
    this.referrer = referrer;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public String getIpSender() {
    return ipSender;
  }

  public String getIpSenderHost() {
    return ipSenderHost;
  }

  /**
   * Address and host are stored together, so one cannot be set without passing the other.
   */
  public void setIpSender(String ipSender, String host) {
    this.ipSender = ipSender;
    this.ipSenderHost = host;
  }

  public String getIpForwardedFor() {
    return ipForwardedFor;
  }

  public void setIpForwardedFor(String ipForwardedFor) {
    this.ipForwardedFor = ipForwardedFor;
  }

  @Override
  public String toString() {
    // Only the four identity fields and the deployment name appear here, and an unset field prints
    // as "null"; the action logger uses this text in its write-failure message.
    return product + " " + version + " " + subject + " " + verb + " " + deploymentName;
  }
}
