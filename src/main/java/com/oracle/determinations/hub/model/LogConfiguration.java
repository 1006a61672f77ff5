/*
 * Stores the action-log settings in final fields set once by the constructor, with no setters, so
 * an instance never changes after it is built. Each getter returns its field as given, except the
 * two boolean getters, which turn an unset value into false.
 */
package com.oracle.determinations.hub.model;

/**
 * The settings of the hub's action log (usage records for billing), from the logging_* config
 * properties.
 */
public class LogConfiguration {

  /**
   * Boxed so that an unset property can stay null; isEnabled reads null as false.
   */
  private final Boolean enabled;
  private final String outputDirectory;
  /**
   * Integer, not int: getRecordsPerFile and getRolloverInterval return null when no value was
   * given, so callers must check before unboxing.
   */
  private final Integer recordsPerFile;
  private final Integer rolloverInterval;
  private final String billingId;
  private final String instanceId;
  private final String productFamily;
  private final String trackingHost;
  private final Boolean engagementRequestSecure;
  private final String ipForwarderPropertyFile;
  private final String ipForwarderPropertyKey;

  /**
   * No argument is checked or defaulted, and nulls are stored as they are.
   */
  public LogConfiguration(Boolean enabled, String outputDirectory, Integer recordsPerFile, Integer rolloverInterval,
      String billingId, String instanceId, String productFamily, String trackingHost, Boolean engagementRequestSecure,
      String ipForwarderPropertyFile, String ipForwarderPropertyKey) {
    this.enabled = enabled;
    this.outputDirectory = outputDirectory;
    this.recordsPerFile = recordsPerFile;
    this.rolloverInterval = rolloverInterval;
    this.billingId = billingId;
    this.instanceId = instanceId;
    this.productFamily = productFamily;
    this.trackingHost = trackingHost;
    this.engagementRequestSecure = engagementRequestSecure;
    this.ipForwarderPropertyFile = ipForwarderPropertyFile;
    this.ipForwarderPropertyKey = ipForwarderPropertyKey;
  }

  /**
   * Null and FALSE both give false, so logging is on only for Boolean.TRUE.
   */
  public boolean isEnabled() {
    return enabled != null && enabled.booleanValue();
  }

  public String getOutputDirectory() {
    return outputDirectory;
  }

  public Integer getRecordsPerFile() {
    return recordsPerFile;
  }

  public Integer getRolloverInterval() {
    return rolloverInterval;
  }

  public String getBillingId() {
    return billingId;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public String getProductFamily() {
    return productFamily;
  }

  public String getTrackingHost() {
    return trackingHost;
  }

  /**
   * As with isEnabled, a null setting reads as false.
   */
  public boolean isEngagementRequestSecure() {
    return engagementRequestSecure != null && engagementRequestSecure.booleanValue();
  }

  public String getIpForwarderPropertyFile() {
    return ipForwarderPropertyFile;
  }

  public String getIpForwarderPropertyKey() {
    return ipForwarderPropertyKey;
  }
}
