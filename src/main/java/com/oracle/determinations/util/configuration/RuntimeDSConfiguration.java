/*
 * Holds service API settings whose non-zero defaults come from the field initialisers. A
 * configuration built with no setter calls therefore has the restricted API code, both validations
 * off, a batch limit of 10 and an empty CORS whitelist. The builder setters take boxed values and
 * skip null, which keeps those defaults whenever a value is missing.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeDSConfiguration
{
  /**
   * The two codes that api_status can hold; getApiStatus returns the raw int.
   */
  public static final int WEB_SERVICE_API_RESTRICTED = 1;
  public static final int WEB_SERVICE_API_ANONYMOUS = 2;

  /**
   * Holds the restricted code, 1, until setApiStatus is given a non-null value.
   */
  private int api_status = RuntimeDSConfiguration.WEB_SERVICE_API_RESTRICTED;
  private boolean request_validation = false;
  private boolean response_validation = false;
  private boolean assess_api_enabled = false;
  private int batch_request_max_mb = 10;
  /**
   * Starts as an empty string, and the builder's setter never replaces it with null.
   */
  private String cors_whitelist = "";
  private boolean isEmployeesEnabled = false;
  private boolean isSessionsDisabled = false;
  private boolean isUsersDisabled = false;

  public static RuntimeDSConfigurationBuilder builder()
  {
    return new RuntimeDSConfigurationBuilder();
  }

  public int getApiStatus()
  {
    return api_status;
  }

  public boolean isRequestValidation()
  {
    return request_validation;
  }

  public boolean isResponseValidation()
  {
    return response_validation;
  }

  public boolean isAssessAPIEnabled()
  {
    return assess_api_enabled;
  }

  public int getBatchRequestMaxMB()
  {
    return batch_request_max_mb;
  }

  public String getCORSWhitelist()
  {
    return cors_whitelist;
  }

  public boolean isEmployeesEnabled()
  {
    return isEmployeesEnabled;
  }

  public boolean isSessionsDisabled()
  {
    return isSessionsDisabled;
  }

  public boolean isUsersDisabled()
  {
    return isUsersDisabled;
  }

  public JSONObject toJSONObject()
  {
    return new JSONObject(this);
  }

  /**
   * Same path as in RuntimeACSConfiguration: a fresh builder is filled by JSONSerialiser, so any
   * value the deserialiser leaves untouched keeps its default above.
   */
  public static RuntimeDSConfiguration fromJSONObject(JSONObject obj)
  {
    RuntimeDSConfigurationBuilder builder = new RuntimeDSConfigurationBuilder();
    JSONSerialiser.deserialise(builder, obj);
    return builder.build();
  }

  public static class RuntimeDSConfigurationBuilder
  {
    RuntimeDSConfiguration result;

    public RuntimeDSConfigurationBuilder()
    {
      this.result = new RuntimeDSConfiguration();
    }

    /**
     * The value is a whole number of megabytes; null keeps the default of 10.
     */
    public RuntimeDSConfigurationBuilder setBatchRequestMaxMB(Integer maxTotalMB)
    {
      if (maxTotalMB != null) { result.batch_request_max_mb = maxTotalMB; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setApiStatus(Integer apiStatus)
    {
      // A null keeps the restricted default; any other integer is stored as given.
      if (apiStatus != null) { result.api_status = apiStatus; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setRequestValidation(Boolean enabled)
    {
      if (enabled != null) { result.request_validation = enabled; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setResponseValidation(Boolean enabled)
    {
      if (enabled != null) { result.response_validation = enabled; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setCORSWhitelist(String whiteList)
    {
      if (whiteList != null) { result.cors_whitelist = whiteList; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setAssessAPIEnabled(Boolean enabled)
    {
      if (enabled != null) { result.assess_api_enabled = enabled; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setEmployeesEnabled(Boolean enabled)
    {
      if (enabled != null) { result.isEmployeesEnabled = enabled; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setUsersDisabled(Boolean disabled)
    {
      if (disabled != null) { result.isUsersDisabled = disabled; }
      return this;
    }

    public RuntimeDSConfigurationBuilder setSessionsDisabled(Boolean disabled)
    {
      if (disabled != null) { result.isSessionsDisabled = disabled; }
      return this;
    }

    /**
     * Returns the builder's single instance, the same object on every call.
     */
    public RuntimeDSConfiguration build()
    {
      return result;
    }
  }

}
