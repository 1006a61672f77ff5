package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.NullableValues;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import static com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.GenericProviderValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.IntegrationCloudValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.ServiceCloudValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.WebServiceValues;
import static com.oracle.determinations.hub.restclient.data.connections12_2_17.ValueUtils.containsAny;

/**
 * Data object for /connections Hub REST API call (PUT).
 * 
 * This object can be used to build a JSON object for the Hub REST API call that
 * creates or updates a data service. All values are accessed using their respective
 * setter methods.
 */
public final class RESTClientPutConnection implements RESTClientRequest {
  /**
   * The path is appended to the base location by HttpRESTClient.createRESTUrl. The version segment
   * binds this request to the 12.2.17 connections API.
   */
  private static final String REST_PATH = "/12.2.17/connections";
  
  private String location;
  
  private String name;
  private DataServiceType serviceType;
  private List<String> workspaces;
  private String metadata;
  
  private String url;
  private Boolean useCustomRootCertificates;
  private String clientCertificateName;
  private String serviceUser;
  private String servicePassword;
  private String cxSiteName;
  private String sharedSecret;
  private String rnSharedSecret;
  private WebDataServiceVersion schemaVersion;
  private WSSecurityUseType useWSS;
  private Boolean useWSSTimestamp;
  private String bearerTokenName;
  private String soapActionPattern;
  
  /**
   * Records which values have been set. A section or field gated on this set is written even
   * when its value is null, and then goes out as a JSON null. A field never set is left out. The
   * setters and fromConnectionData add to this set.
   */
  private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);
  
  /**
   * Set the base location for the request.
   * 
   * @param location base location, typically of the form "http[s]://host:port/context". 
   */
  public void setLocation(String location) {
    this.location = location;
  }
  
  /**
   * Set the user-defined name of the data service to create/update.
   * 
   * @param name user-defined name for data service
   */
  public void setConnectionName(String name) {
    // Name and workspaces reject null at once. The other setters accept null and still mark the
    // value as set.
    this.name = Objects.requireNonNull(name);
    values.add(NullableValues.ServiceName);
  }
  
  /**
   * Set the data service type.
   * 
   * @param serviceType data service type
   */
  public void setServiceType(DataServiceType serviceType) {
    this.serviceType = serviceType;
    values.add(NullableValues.ServiceType);
  }
  
  /**
   * Set the user-specified names of the workspaces to which this data service
   * is assigned. 
   * 
   * @param workspaces the names of workspaces to which this data service is 
   *                   assigned.
   */
  public void setWorkspaces(List<String> workspaces) {
    this.workspaces = Objects.requireNonNull(workspaces);
    values.add(NullableValues.Workspaces);
  }
  
  /**
   * Sets metadata for a metadata-only data service.
   * 
   * @param metadata service metadata XML
   */
  public void setMetadata(String metadata) {
    this.metadata = metadata;
    values.add(NullableValues.Metadata);
  }
  
  /**
   * Sets URL of the data service.
   * 
   * @param url data service URL
   */
  public void setURL(String url) {
    this.url = url;
    values.add(NullableValues.Url);
  }

  /**
   * Set flag indicating whether to use a custom certificate that needs to 
   * be fully validated against the trusted certificates.
   * 
   * @param usePrivateCerficates <code>true</code> if the service has its 
   *                             own private SSL certificate that needs to 
   *                             be validated against the trusted root 
   *                             certificates in the JVM keystore. <code>
   *                             false</code> if the server has a public 
   *                             SSL certificate that is registered with the 
   *                             OS.
   */
  public void setUseCustomRootCertificates(boolean usePrivateCerficates) {
    // Kept as a Boolean so that null means "never set". The JSON writer emits this flag only when
    // it is non-null.
    this.useCustomRootCertificates = usePrivateCerficates;
    values.add(NullableValues.UseCustomRootCertificates);
  }

  /**
   * Set name of client certificate for mutual authentication of the data 
   * service. The certificate alias should already exist in the hierarchy 
   * of root certificates that are first looked for in the JVM keystore, 
   * then, if the setting for useCustomRootCertificates is set to <code>
   * true</code>, in the keystore defined by the 'javax.net.ssl.trustStore' 
   * property.
   * 
   * @param clientCertificateName name of client certificate
   */
  public void setClientCertificateName(String clientCertificateName) {
    this.clientCertificateName = clientCertificateName;
    values.add(NullableValues.ClientCertificateName);
  }
  
  /**
   * Set username to use to login to this data service. Required if the web 
   * service requires password-based authentication.
   * 
   * @param serviceUser username to be used to log in to the data service. 
   */
  public void setServiceUser(String serviceUser) {
    this.serviceUser = serviceUser;
    values.add(NullableValues.ServiceUser);
  }
  
  /**
   * Set password to use to login to this data service. Required if the web 
   * service requires password-based authentication.
   * 
   * @param servicePassword the password to be used to log in to the data 
   *                           service. 
   */
  public void setServicePassword(String servicePassword) {
    this.servicePassword = servicePassword;
    values.add(NullableValues.ServicePassword);
  }
  
  /**
   * Set Oracle Service Cloud site configuration name (RightNow only). 
   *  
   * @param cxSiteName name of the RightNow (Oracle Service Cloud) site 
   *                      configuration
   */
  public void setCXSiteName(String cxSiteName) {
    this.cxSiteName = cxSiteName;
    values.add(NullableValues.CxSiteName);
  }
  
  /**
   * Set shared secret for a CX Service Cloud link (RightNow only).
   * 
   * @param sharedSecret
   */
  public void setSharedSecret(String sharedSecret) {
    this.sharedSecret = sharedSecret;
    values.add(NullableValues.SharedSecret);
  }
  
  /**
   * Set shared secret for a RightNow link (RightNow only).
   * 
   * @param rnSharedSecret
   */
  public void setRNSharedSecret(String rnSharedSecret) {
    this.rnSharedSecret = rnSharedSecret;
    values.add(NullableValues.RnSharedSecret);
  }
  
  /**
   * Set schema version used to describe the metadata of this web data service 
   * (Web Service only).
   * 
   * @param schemaVersion schema version
   */
  public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
    values.add(NullableValues.SchemaVersion);
  }
  
  /**
   * Set flag indicating whether to use web service security (Web Service only).
   * 
   * @param useWSS
   */
  public void setUseWSS(WSSecurityUseType useWSS) {
    this.useWSS = useWSS;
    values.add(NullableValues.UseWSS);
  }
  
  /**
   * Set flag indicating whether all security headers in messages are secured
   * (Web Service only).
   * 
   * @param useWSSTimestamp
   */
  public void setUseWSSTimestamp(boolean useWSSTimestamp) {
    this.useWSSTimestamp = useWSSTimestamp;
    values.add(NullableValues.UseWSSTimestamp);
  }
  
  /**
   * Set name of the log in dialog cookie key (Web Service only).
   * 
   * @param bearerTokenName
   */
  public void setBearerTokenName(String bearerTokenName) {
    this.bearerTokenName = bearerTokenName;
    values.add(NullableValues.BearerTokenName);
  }
  
  /**
   * Set the regular expression which must match SOAP Action header (Web Service
   * only).
   * 
   * @param soapActionPattern
   */
  public void setSOAPActionPattern(String soapActionPattern) {
    this.soapActionPattern = soapActionPattern;
    values.add(NullableValues.SoapActionPattern);
  }

  /**
   * Fill the values of this request from an instance of a {@link
   * RESTClientConnectionData} object.
   * 
   * @param data connection data object
   */
  public void fromConnectionData(RESTClientConnectionData data) {
    // Name, type and workspaces are copied even when null. Every other field is copied only when
    // the source value is non-null, so values set earlier survive. Each such copied field is also
    // marked in the values set.
    name = data.getConnectionName();
    serviceType = data.getServiceType();
    workspaces = data.getWorkspaces();
    
    if (data.getStaticMetadata() != null )
    {
      setMetadata(data.getStaticMetadata());
    }
    
    if (data.getURL() != null)
    {
      setURL(data.getURL());
    }

    if (data.getUseCustomRootCertificates() != null)
    {
      setUseCustomRootCertificates(data.getUseCustomRootCertificates());
    }
    
    if (data.getClientCertificateName() != null)
    {
      setClientCertificateName(data.getClientCertificateName());
    }
    
    if (data.getServiceUser() != null)
    {
      setServiceUser(data.getServiceUser());
    }
    
    if (data.getCXSiteName() != null)
    {
      setCXSiteName(data.getCXSiteName());
    }
    
    if (data.getSchemaVersion() != null)
    {
      setSchemaVersion(data.getSchemaVersion());
    }
    
    if (data.getUseWSS() != null)
    {
      setUseWSS(data.getUseWSS());
    }
    
    if (data.getUseWSSTimestamp() != null)
    {
      setUseWSSTimestamp(data.getUseWSSTimestamp());
    }

    if (data.getBearerTokenName() != null)
    {
      setBearerTokenName(data.getBearerTokenName());
    }
    
    if (data.getSOAPActionPattern() != null)
    {
      setSOAPActionPattern(data.getSOAPActionPattern());
    }
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // These checks run outside the try below. A missing required field therefore surfaces as a
    // RESTClientValidationException naming the field, not wrapped in a RESTClientException.
    if (name == null)
    {
      throw new RESTClientValidationException("Connection name is required", "name");
    }
    
    if (serviceType == null)
    {
      throw new RESTClientValidationException("Connection service type is required", "serviceType");
    }
    
    if (workspaces == null)
    {
      throw new RESTClientValidationException("Connection workspaces is required", "workspaces");
    }

    // A metadata-only service needs only its metadata. Every other type needs a URL, plus the
    // type-specific fields checked below.
    if (serviceType == DataServiceType.METADATA_ONLY_SERVICE)
    {
      if (metadata == null)
      {
        throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
      }
    }  
    else
    {
      if (url == null)
      {
        throw new RESTClientValidationException("Connection URL is required", "url");
      }
        
      // A RightNow connection requires a site name, a username and a password. The shared secrets
      // stay optional.
      if (serviceType == DataServiceType.RIGHT_NOW) 
      {
        if (cxSiteName == null)
        {
          throw new RESTClientValidationException("Connection CX site name is required", "cxSiteName");
        }

        if (serviceUser == null)
        {
          throw new RESTClientValidationException("Connection username is required", "username");
        }

        if (servicePassword == null)
        {
          throw new RESTClientValidationException("Connection password is required", "password");
        }
      }
      else if (serviceType == DataServiceType.WEB_SERVICE)
      {
        if (schemaVersion == null)
        {
          throw new RESTClientValidationException("Connection version is required", "version");
        }
        
        if (useWSS == null)
        {
          throw new RESTClientValidationException("Connection web service security type is required", "useWSS");
        }
        
        // Any security type other than NONE needs credentials.
        if (useWSS != WSSecurityUseType.NONE)
        {
          if (serviceUser == null) 
          {
            throw new RESTClientValidationException("Connection username is required", "username");
          }

          if (servicePassword == null)
          {
            throw new RESTClientValidationException("Connection password is required", "password");
          }
        }
      }
    }

    try 
    {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      
      // The writer is closed by try-with-resources before the buffer is taken on the next step.
      // The body is therefore captured only after the whole document has been written.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      {
        buildConnectionsJSON(writer);
      }
      
      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.PUT);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    }
    catch (Exception e) 
    {
      // Any failure while writing the body or configuring the builder is wrapped here.
      throw new RESTClientException(e);
    }
  }
  
  /**
   * Writes one object: serviceName, serviceType and workspaces, then at most one section chosen by
   * serviceType. A section appears only when values holds at least one of its flags. Example: a
   * WEB_SERVICE request whose only setter call was setURL still gets a webService section, because
   * Url is in WebServiceValues.
   */
  private void buildConnectionsJSON(JSONWriter writer) throws JSONException {      
    writer.object();
    writer.key("serviceName").value(name);
    
    if (serviceType != null)
    {
      writer.key("serviceType").value(serviceType.toJSONString());
    }
    
    writer.key("workspaces").value(workspaces);
    
    if (values.contains(NullableValues.Metadata) && serviceType == DataServiceType.METADATA_ONLY_SERVICE)
    {
      writer.key("metadata").object();
      writer.key("staticMetadata").value(metadata);
      writer.endObject();
    }
    
    if (containsAny(values, ServiceCloudValues) && (serviceType == DataServiceType.RIGHT_NOW))
    {
      writer.key("serviceCloud").object();
      writer.key("url").value(url);
      
      // Null-checked fields are omitted when null. Fields gated on values are sent even when null.
      if (useCustomRootCertificates != null)
      {
        writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
      }
      
      if (values.contains(NullableValues.ClientCertificateName))
      {
        writer.key("clientCertificateName").value(clientCertificateName);
      }
      
      if (serviceUser != null)
      {
        writer.key("username").value(serviceUser);
      }
      
      if (servicePassword != null)
      {
        writer.key("password").value(servicePassword);
      }
      
      if (cxSiteName != null)
      {
        writer.key("cxSiteName").value(cxSiteName);
      }

      if (values.contains(NullableValues.SharedSecret))
      {
        writer.key("sharedSecret").value(sharedSecret);
      }

      if (values.contains(NullableValues.RnSharedSecret))
      {
        writer.key("rnSharedSecret").value(rnSharedSecret);
      }

      writer.endObject();
    }
    
    if (containsAny(values, WebServiceValues) && (serviceType == DataServiceType.WEB_SERVICE))
    {
      writer.key("webService").object();
      writer.key("url").value(url);
      
      if (useCustomRootCertificates != null)
      {
        writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
      }
      
      if (values.contains(NullableValues.ClientCertificateName))
      {
        writer.key("clientCertificateName").value(clientCertificateName);
      }
      
      if (schemaVersion != null)
      {
        writer.key("schemaVersion").value(schemaVersion.getVersion());
      }
      
      if (useWSS != null)
      {
        writer.key("useWSS").value(useWSS.toString());
      }
      
      // This test is also true when useWSS was never set. The timestamp flag and credentials are
      // then written if present.
      if (useWSS != WSSecurityUseType.NONE)
      {
        if (useWSSTimestamp != null)
        {
          writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
        }
        
        if (serviceUser != null)
        {
          writer.key("username").value(serviceUser);
        }
      
        if (servicePassword != null)
        {
          writer.key("password").value(servicePassword);
        }
      }
      
      if (values.contains(NullableValues.BearerTokenName))
      {
        writer.key("bearerTokenName").value(bearerTokenName);
      }

      if (values.contains(NullableValues.SoapActionPattern))
      {
        writer.key("soapActionPattern").value(soapActionPattern);
      }

      writer.endObject();
    }
    
    if (containsAny(values, IntegrationCloudValues) && (serviceType == DataServiceType.INTEGRATION_CLOUD))
    {
      writer.key("integrationCloud").object();
      writer.key("url").value(url);

      // Here username and password are gated on values rather than on null. A null passed to the
      // setter is sent as a JSON null.
      if (values.contains(NullableValues.ServiceUser)) 
      {
        writer.key("username").value(serviceUser);
      }
      
      if (values.contains(NullableValues.ServicePassword)) 
      {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }
    
    if (containsAny(values, GenericProviderValues) && (serviceType == DataServiceType.GENERIC_PROVIDER))
    {
      writer.key("genericProvider").object();
      writer.key("url").value(url);

      if (values.contains(NullableValues.ServiceUser)) 
      {
        writer.key("username").value(serviceUser);
      }
      
      if (values.contains(NullableValues.ServicePassword)) 
      {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }
    
    writer.endObject();
  }
}
