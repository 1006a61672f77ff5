/*
 * Carries ten string, int and flag settings, built through a nested builder and convertible to and
 * from a JSONObject. Every builder setter skips null, so a value that is not supplied leaves its
 * field at the Java default: null for strings, 0 for the two ints and false for the flag.
 * fromJSONObject is the reading path: it gives a fresh builder to JSONSerialiser and returns
 * whatever the builder holds afterwards.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeACSConfiguration
{
  private String productFamily;
  private String instanceId;
  private int outputRecordsPerFile;
  private int outputRolloverInterval;
  private String outputDirectory;
  private String billingId;
  private String ip_forwarder_property_file;
  private String ip_forwarder_property_key;
  private String trackingHost;
  private boolean isEngagementRequestSecure;

  public static RuntimeACSConfigurationBuilder builder()
  {
    return new RuntimeACSConfigurationBuilder();
  }

  public String getProductFamily()
  {
    return productFamily;
  }

  public String getInstanceId()
  {
    return instanceId;
  }

  public int getOutputRecordsPerFile()
  {
    return outputRecordsPerFile;
  }

  public int getOutputRolloverInterval()
  {
    return outputRolloverInterval;
  }

  public String getOutputDirectory()
  {
    return outputDirectory;
  }

  public String getBillingId()
  {
    return billingId;
  }

  public String getIpForwarderPropertyFile()
  {
    return ip_forwarder_property_file;
  }

  public String getIpForwarderPropertyKey()
  {
    return ip_forwarder_property_key;
  }

  public String getTrackingHost()
  {
    return trackingHost;
  }

  public boolean isEngagementRequestSecure()
  {
    return isEngagementRequestSecure;
  }

  /**
   * One key per getter, for example "ipForwarderPropertyFile"; fromJSONObject reads the same form.
   */
  public JSONObject toJSONObject()
  {
    return new JSONObject(this);
  }

  /**
   * Starts from a new builder each time, so nothing carries over from an earlier call, and any
   * field the deserialiser does not set keeps its Java default.
   */
  public static RuntimeACSConfiguration fromJSONObject(JSONObject obj)
  {
    RuntimeACSConfigurationBuilder builder = builder();
    JSONSerialiser.deserialise(builder, obj);
    return builder.build();
  }

  /**
   * Creates its instance when constructed and writes each setter's value into it directly.
   */
  public static class RuntimeACSConfigurationBuilder
  {
    RuntimeACSConfiguration result = new RuntimeACSConfiguration();

    public RuntimeACSConfigurationBuilder setProductFamily(String productFamily)
    {
      // Null is skipped, so a later call with null cannot clear a value set before.
      if (productFamily != null) {result.productFamily = productFamily;}
      return this;
    }

    public RuntimeACSConfigurationBuilder setInstanceId(String instanceId)
    {
      if (instanceId != null) {result.instanceId = instanceId;}
      return this;
    }

    /**
     * Takes a boxed Integer so that a null can be passed and ignored; a non-null value is unboxed
     * into the int field.
     */
    public RuntimeACSConfigurationBuilder setOutputRecordsPerFile(Integer outputRecordsPerFile)
    {
      if (outputRecordsPerFile != null) {result.outputRecordsPerFile = outputRecordsPerFile;}
      return this;
    }

    public RuntimeACSConfigurationBuilder setOutputRolloverInterval(Integer outputRolloverInterval)
    {
      if (outputRolloverInterval != null) {result.outputRolloverInterval = outputRolloverInterval;}
      return this;
    }

    public RuntimeACSConfigurationBuilder setOutputDirectory(String outputDirectory)
    {
      if (outputDirectory != null) {result.outputDirectory = outputDirectory;}
      return this;
    }

    public RuntimeACSConfigurationBuilder setBillingId(String billingId)
    {
      if (billingId != null) {result.billingId = billingId;}
      return this;
    }

    /**
     * This snake_case setter and the camel-case one below write the same field; either form may be
     * called, and the last non-null value wins.
     */
    public RuntimeACSConfigurationBuilder setIp_forwarder_property_file(String ip_forwarder_property_file)
    {
      if (ip_forwarder_property_file != null) {result.ip_forwarder_property_file = ip_forwarder_property_file;}
      return this;
    }

    public RuntimeACSConfigurationBuilder setIp_forwarder_property_key(String ip_forwarder_property_key)
    {
      if (ip_forwarder_property_key != null) {result.ip_forwarder_property_key = ip_forwarder_property_key;}
      return this;
    }

    /**
     * Same as setIp_forwarder_property_file.
     */
    public RuntimeACSConfigurationBuilder setIPForwarderPropertyFile(String ipForwarderPropertyFile)
    {
      return setIp_forwarder_property_file(ipForwarderPropertyFile);
    }

    /**
     * Same as setIp_forwarder_property_key.
     */
    public RuntimeACSConfigurationBuilder setIPForwarderPropertyKey(String ipForwarderPropertyKey)
    {
      return setIp_forwarder_property_key(ipForwarderPropertyKey);
    }

    public RuntimeACSConfigurationBuilder setTrackingHost(String trackingHost)
    {
      if (trackingHost != null) {result.trackingHost = trackingHost;}
      return this;
    }

    /**
     * A null leaves the flag as it is, which is false unless it was set earlier.
     */
    public RuntimeACSConfigurationBuilder setEngagementRequestSecure(Boolean isEngagementRequestSecure)
    {
      if (isEngagementRequestSecure != null) {result.isEngagementRequestSecure = isEngagementRequestSecure;}
      return this;
    }

    /**
     * Returns the one instance this builder has been filling, the same object on each call, so
     * later setter calls still change it.
     */
    public RuntimeACSConfiguration build()
    {
      return result;
    }
  }

}
