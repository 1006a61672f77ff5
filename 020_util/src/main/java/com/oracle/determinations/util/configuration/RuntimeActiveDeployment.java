/*
 * Describes one active deployment: a name, a numeric version, a runtime version string, and lists
 * of service and collection names. Values go in through the nested builder, because the class has
 * no setters of its own. The builder creates the instance up front, and each of its setters writes
 * straight into it.
 */
package com.oracle.determinations.util.configuration;

import java.util.List;

public class RuntimeActiveDeployment
{
  public static final String STR_SERVICE_INTERVIEW = "interview";
  public static final String STR_SERVICE_MOBILE = "mobile";
  public static final String STR_SERVICE_EMBEDJS = "embedjs";
  public static final String STR_SERVICE_ASSESS_SERVICE = "assessServices";
  public static final String STR_SERVICE_INTERVIEW_SERVICE = "interviewService";

  private String name;
  private int version;
  private String runtimeVersion;
  private List<String> services;
  private List<String> collections;

  public static RuntimeActiveDeploymentBuilder builder()
  {
    return new RuntimeActiveDeploymentBuilder();
  }

  public String getName()
  {
    return name;
  }

  public int getVersion()
  {
    return version;
  }

  public String getRuntimeVersion()
  {
    return runtimeVersion;
  }

  public List<String> getServices()
  {
    return services;
  }

  public List<String> getCollections()
  {
    return collections;
  }

  /**
   * The builder holds a single instance from the moment it is constructed, so any field never set
   * stays null, or 0 for version.
   */
  static public class RuntimeActiveDeploymentBuilder
  {
    RuntimeActiveDeployment result;

    public RuntimeActiveDeploymentBuilder()
    {
      this.result = new RuntimeActiveDeployment();
    }

    public RuntimeActiveDeploymentBuilder setName(String name)
    {
      result.name = name;
      return this;
    }

    public RuntimeActiveDeploymentBuilder setVersion(int version)
    {
      result.version = version;
      return this;
    }

    public RuntimeActiveDeploymentBuilder setRuntimeVersion(String runtimeVersion)
    {
      result.runtimeVersion = runtimeVersion;
      return this;
    }

    /**
     * Stores the list reference as passed, and getServices hands back that same list.
     */
    public RuntimeActiveDeploymentBuilder setServices(List<String> channels)
    {
      result.services = channels;
      return this;
    }

    public RuntimeActiveDeploymentBuilder setCollections(List<String> collections)
    {
      result.collections = collections;
      return this;
    }

    /**
     * Returns the same instance on every call, so setters called after build still change an
     * object already handed out.
     */
    public RuntimeActiveDeployment build()
    {
      return result;
    }
  }

}
