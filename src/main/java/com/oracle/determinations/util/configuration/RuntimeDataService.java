/*
 * Describes one external data service: where it is, what kind it is, and the credentials, tokens
 * and security options used to call it. It also has a helper that writes a list of services out as
 * a JSONArray. Values are set through a nested builder whose setters store exactly what they are
 * given, nulls included, unlike the null-skipping builders of the other configuration classes.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.List;

public class RuntimeDataService
{
  private String name;
  private String url;
  /**
   * Raw type text; RuntimeDataServices turns it into a RuntimeDataServiceType with fromString,
   * which rejects unknown strings.
   */
  private String type;
  private String cxSiteName;
  private String version;
  private String bearerTokenParam;
  /**
   * Boxed so that null, meaning never set, can be told apart from 0; isUseWSSecurity treats null
   * as false.
   */
  private Integer wssUseType;
  private boolean useWSSTimestamp;
  private String soapActionPattern;
  /**
   * Empty string by default, but setServiceUser(null) replaces it with null, since the builder
   * does not skip nulls.
   */
  private String serviceUser = "";
  private String servicePassword = "";
  private String sharedSecret;
  private String rnSharedSecret;
  private boolean useTrustStore;
  public String sslPrivateKeyName;
  private String cookieParameterName;

  /**
   * The wssUseType code for a service whose requests all carry WS-Security headers (0 is none).
   */
  public static final int WSS_USE_ALL = 1;

  public static RuntimeDataServiceBuilder builder()
  {
    return new RuntimeDataServiceBuilder();
  }

  public String getName()
  {
    return name;
  }

  public String getUrl()
  {
    return url;
  }

  public String getType()
  {
    return type;
  }

  public String getCXSiteName()
  {
    return cxSiteName;
  }

  public String getServiceUser()
  {
    return serviceUser;
  }

  public String getVersion()
  {
    return version;
  }

  public String getBearerTokenParam()
  {
    return bearerTokenParam;
  }

  public Integer getWssUseType()
  {
    return wssUseType;
  }

  public boolean isUseWSSTimestamp()
  {
    return useWSSTimestamp;
  }

  public String getSOAPActionPattern()
  {
    return soapActionPattern;
  }

  public String getServicePassword()
  {
    return servicePassword;
  }

  public String getSharedSecret()
  {
    return sharedSecret;
  }

  public String getRNSharedSecret()
  {
    return rnSharedSecret;
  }

  public String getSSLPrivateKeyName()
  {
    return sslPrivateKeyName;
  }

  public boolean isUseTrustStore()
  {
    return useTrustStore;
  }

  /**
   * Name of the request cookie whose value is passed on to the data service as a parameter of the
   * same name; null when none is.
   */
  public String getCookieParameterName()
  {
    return cookieParameterName;
  }

  /**
   * Whether the runtime's requests to this service carry WS-Security headers.
   */
  public boolean isUseWSSecurity()
  {
    // The null check comes first so that an unset type gives false instead of an unboxing
    // NullPointerException; 0, or any code other than WSS_USE_ALL, also gives false.
    return wssUseType != null && wssUseType.intValue() == WSS_USE_ALL;
  }

  /**
   * Creates its instance on construction and fills it in place; fields never set stay null or
   * false, or the empty-string defaults for user and password.
   */
  public static class RuntimeDataServiceBuilder
  {
    RuntimeDataService result;

    public RuntimeDataServiceBuilder()
    {
      this.result = new RuntimeDataService();
    }

    public RuntimeDataServiceBuilder setName(String name)
    {
      result.name = name;
      return this;
    }

    public RuntimeDataServiceBuilder setUrl(String url)
    {
      result.url = url;
      return this;
    }

    public RuntimeDataServiceBuilder setType(String type)
    {
      result.type = type;
      return this;
    }

    public RuntimeDataServiceBuilder setCXSiteName(String cxSiteName)
    {
      result.cxSiteName = cxSiteName;
      return this;
    }

    public RuntimeDataServiceBuilder setVersion(String version)
    {
      result.version = version;
      return this;
    }

    public RuntimeDataServiceBuilder setBearerTokenParam(String bearerTokenParam)
    {
      result.bearerTokenParam = bearerTokenParam;
      return this;
    }

    public RuntimeDataServiceBuilder setWssUseType(Integer wssUseType)
    {
      result.wssUseType = wssUseType;
      return this;
    }

    /**
     * Takes a primitive boolean, so unlike wssUseType this flag cannot be left null, only false.
     */
    public RuntimeDataServiceBuilder setUseWSSTimestamp(boolean useWSSTimestamp)
    {
      result.useWSSTimestamp = useWSSTimestamp;
      return this;
    }

    public RuntimeDataServiceBuilder setSOAPActionPattern(String soapActionPattern)
    {
      result.soapActionPattern = soapActionPattern;
      return this;
    }

    public RuntimeDataServiceBuilder setServiceUser(String serviceUser)
    {
      result.serviceUser = serviceUser;
      return this;
    }

    public RuntimeDataServiceBuilder setServicePassword(String servicePassword)
    {
      result.servicePassword = servicePassword;
      return this;
    }

    public RuntimeDataServiceBuilder setRNSharedSecret(String rnSharedSecret)
    {
      result.rnSharedSecret = rnSharedSecret;
      return this;
    }

    public RuntimeDataServiceBuilder setSharedSecret(String sharedSecret)
    {
      result.sharedSecret = sharedSecret;
      return this;
    }

    public RuntimeDataServiceBuilder setUseTrustStore(boolean useTrustStore)
    {
      result.useTrustStore = useTrustStore;
      return this;
    }

    /**
     * Returns the builder's single instance on every call; setters called afterwards still change
     * it.
     */
    public RuntimeDataService build()
    {
      return result;
    }

    public RuntimeDataServiceBuilder setSSLPrivateKeyName(String sslPrivateKeyName)
    {
      result.sslPrivateKeyName = sslPrivateKeyName;
      return this;
    }

    public RuntimeDataServiceBuilder setCookieParameterName(String cookieParameterName)
    {
      result.cookieParameterName = cookieParameterName;
      return this;
    }

  }

  /**
   * Adds one JSONObject per service in list order, each wrapped with the same JSONObject(Object)
   * constructor that the configuration classes use in toJSONObject; an empty list gives an empty
   * array.
   */
  public static JSONArray toJSONArray(List<RuntimeDataService> dataservices)
  {
    JSONArray arr = new JSONArray();
    for (RuntimeDataService ds : dataservices) {
      arr.put(new JSONObject(ds));
    }
    return arr;
  }
}
