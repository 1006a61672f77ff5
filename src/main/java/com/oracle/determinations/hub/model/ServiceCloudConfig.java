/*
 * Mutable holder for Service Cloud integration settings, filled through setters and read through
 * getters. Fields that are never set keep Java defaults: false, 0 or null. clone gives an
 * independent copy for callers that need a snapshot, and toString formats the values for
 * diagnostics.
 */
package com.oracle.determinations.hub.model;

/**
 * Holds configuration settings for the Oracle Service Cloud
 *
 */
public final class ServiceCloudConfig implements Cloneable {

  private boolean OSvC_AllowDuplicateEmails;
  /**
   * Stays null until set, and toString then prints it as 'null'.
   */
  private String OSvC_ConnectApiVersionString;
  /**
   * The numeric settings are stored exactly as given with no range check, so zero or negative
   * values reach callers unchanged.
   */
  private int OSvC_MaxFileNameLength;
  private int OSvC_MetadataRequestTimeout;
  private int OSvC_EnumValuesRequestTimeout;
  private int OSvC_MaxEnumListLength;
  private boolean OSvC_AsynchronousCheckpoints;

  public void setOSvC_AllowDuplicateEmails(boolean OSvC_AllowDuplicateEmails) {
    this.OSvC_AllowDuplicateEmails = OSvC_AllowDuplicateEmails;
  }

  public void setOSvC_AsynchronousCheckpoints(boolean OSvC_AsynchronousCheckpoints) {
    this.OSvC_AsynchronousCheckpoints = OSvC_AsynchronousCheckpoints;
  }

  public void setOSvC_ConnectApiVersionString(String OSvC_ConnectApiVersionString) {
    this.OSvC_ConnectApiVersionString = OSvC_ConnectApiVersionString;
  }

  public void setOSvC_MaxFileNameLength(final int OSvC_MaxFileNameLength) {
    this.OSvC_MaxFileNameLength = OSvC_MaxFileNameLength;
  }
  
  public void setOSvC_MetadataRequestTimeout(final int OSvC_MetadataRequestTimeout) {
    this.OSvC_MetadataRequestTimeout = OSvC_MetadataRequestTimeout;
  }
  
  public void setOSvC_EnumValuesRequestTimeout(final int OSvC_EnumValuesRequestTimeout) {
    this.OSvC_EnumValuesRequestTimeout = OSvC_EnumValuesRequestTimeout;
  }
  
  public void setOSvC_MaxEnumListLength(final int OSvC_MaxEnumListLength) {
    this.OSvC_MaxEnumListLength = OSvC_MaxEnumListLength;
  }
  
  public boolean getOSvC_AllowDuplicateEmails() {
    return this.OSvC_AllowDuplicateEmails;
  }

  public boolean getOSvC_AsynchronousCheckpoints() {
    return OSvC_AsynchronousCheckpoints;
  }

  public String getOSvC_ConnectApiVersionString() {
    return this.OSvC_ConnectApiVersionString;
  }
  
  public int getOSvC_MaxFileNameLength() {
    return this.OSvC_MaxFileNameLength;
  }
  
  public int getOSvC_MetadataRequestTimeout() {
    return this.OSvC_MetadataRequestTimeout;
  }
  
  public int getOSvC_EnumValuesRequestTimeout() {
    return this.OSvC_EnumValuesRequestTimeout;
  }
  
  public int getOSvC_MaxEnumListLength() {
    return this.OSvC_MaxEnumListLength;
  }
  
  /**
   * Object.clone copies each field. Because every field is a primitive or an immutable String, the
   * copy shares no mutable state with the original. The catch cannot run because the class
   * implements Cloneable.
   */
  @Override
  public ServiceCloudConfig clone() {
    try {
      return (ServiceCloudConfig) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException("Clone not implemented!");
    }
  }
  
  /**
   * Wraps only the connect API version string in single quotes. A fresh instance prints as
   * ServiceCloudConfig { OSvC_AllowDuplicateEmails = false, OSvC_ConnectApiVersionString = 'null',
   * OSvC_MaxFileNameLength = 0, ... }.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ServiceCloudConfig { ");
    sb.append("OSvC_AllowDuplicateEmails = ").append(OSvC_AllowDuplicateEmails);
    sb.append(", OSvC_ConnectApiVersionString = '").append(OSvC_ConnectApiVersionString);
    sb.append("', OSvC_MaxFileNameLength = ").append(OSvC_MaxFileNameLength);
    sb.append(", OSvC_MetadataRequestTimeout = ").append(OSvC_MetadataRequestTimeout);
    sb.append(", OSvC_EnumValuesRequestTimeout = ").append(OSvC_EnumValuesRequestTimeout);
    sb.append(", OSvC_MaxEnumListLength = ").append(OSvC_MaxEnumListLength);
    sb.append(" }");
    return sb.toString();
  }
  
}
