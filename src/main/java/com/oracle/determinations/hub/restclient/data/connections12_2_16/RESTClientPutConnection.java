/*
 * Builds the HTTP PUT request that sends a data connection definition to the 12.2.16 connections
 * path. Callers fill fields through the setters or fromConnectionData, then createRequest checks
 * the fields required for the chosen service type, serializes them with buildConnectionsJSON and
 * configures the builder. Each setter also records its field in the values set.
 * buildConnectionsJSON uses that set to decide which optional keys and which nested service block
 * to write, so a field explicitly set to null can still be sent as a JSON null. Instances are
 * mutable and keep their fields across calls.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils.NullableValues;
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

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public final class RESTClientPutConnection implements RESTClientRequest
{
  /**
   * Combined with location by HttpRESTClient.createRESTUrl; it has no placeholders, so
   * createRequest passes an empty argument array.
   */
  private static final String REST_PATH = "/12.2.16/connections";

  private String                location;
  private String                name;
  private DataServiceType       serviceType;
  private List<String>          collections;
  private String                metadata;
  private String                url;
  /**
   * Boxed, like useWSSTimestamp, so null can mean never set; the boolean setters box their
   * argument, and buildConnectionsJSON writes these keys only when they are non-null.
   */
  private Boolean               useCustomRootCertificates;
  private String                clientCertificateName;
  private String                serviceUser;
  private String                servicePassword;
  private String                cxSiteName;
  private String                sharedSecret;
  private String                rnSharedSecret;
  private WebDataServiceVersion schemaVersion;
  private WSSecurityUseType     useWSS;
  private Boolean               useWSSTimestamp;
  private String                bearerTokenName;
  private String                soapActionPattern;
  
  /**
   * Records which setters have run, whatever value they stored. buildConnectionsJSON reads it to
   * pick the service block and to write some keys even when their value is null. Fields assigned
   * directly, such as name in fromConnectionData, are not recorded.
   */
  private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);
  
  public void setLocation(String location)
  {this.location = location;}
  
  public void setConnectionName(String name)
  {
    // Rejects null at once with NullPointerException, unlike most setters here, which accept null
    // and still mark the field as set.
    this.name = Objects.requireNonNull(name);
    values.add(NullableValues.ServiceName);
  }
  
  public void setServiceType(DataServiceType serviceType)
  {
    this.serviceType = serviceType;
    values.add(NullableValues.ServiceType);
  }
  
  public void setCollections(List<String> collections)
  {
    // Same null rule as setConnectionName. fromConnectionData bypasses this setter and may leave
    // collections null, which createRequest then rejects.
    this.collections = Objects.requireNonNull(collections);
    values.add(NullableValues.Collections);
  }
  
  public void setMetadata(String metadata)
  {
    // metadata is assigned only here, so once createRequest finds it non-null for a metadata-only
    // service, Metadata is in values and the metadata block is written.
    this.metadata = metadata;
    values.add(NullableValues.Metadata);
  }
  
  public void setURL(String url)
  {
    // url is assigned only here, so a non-null url always means Url is in values. Every service
    // set in ValueUtils contains Url, so any type that passes the url check gets its block
    // written.
    this.url = url;
    values.add(NullableValues.Url);
  }
  
  public void setUseCustomRootCertificates(boolean usePrivateCerficates)
  {
    this.useCustomRootCertificates = usePrivateCerficates;
    values.add(NullableValues.UseCustomRootCertificates);
  }
  
  public void setClientCertificateName(String clientCertificateName)
  {
    this.clientCertificateName = clientCertificateName;
    values.add(NullableValues.ClientCertificateName);
  }
  
  public void setServiceUser(String serviceUser)
  {
    this.serviceUser = serviceUser;
    values.add(NullableValues.ServiceUser);
  }
  
  public void setServicePassword(String servicePassword)
  {
    this.servicePassword = servicePassword;
    values.add(NullableValues.ServicePassword);
  }
  
  public void setCXSiteName(String cxSiteName)
  {
    this.cxSiteName = cxSiteName;
    values.add(NullableValues.CxSiteName);
  }
  
  public void setSharedSecret(String sharedSecret)
  {
    this.sharedSecret = sharedSecret;
    values.add(NullableValues.SharedSecret);
  }
  
  public void setRNSharedSecret(String rnSharedSecret)
  {
    this.rnSharedSecret = rnSharedSecret;
    values.add(NullableValues.RnSharedSecret);
  }
  
  public void setSchemaVersion(WebDataServiceVersion schemaVersion)
  {
    this.schemaVersion = schemaVersion;
    values.add(NullableValues.SchemaVersion);
  }
  
  public void setUseWSS(WSSecurityUseType useWSS)
  {
    this.useWSS = useWSS;
    values.add(NullableValues.UseWSS);
  }
  
  public void setUseWSSTimestamp(boolean useWSSTimestamp)
  {
    this.useWSSTimestamp = useWSSTimestamp;
    values.add(NullableValues.UseWSSTimestamp);
  }
  
  public void setBearerTokenName(String bearerTokenName)
  {
    this.bearerTokenName = bearerTokenName;
    values.add(NullableValues.BearerTokenName);
  }
  
  public void setSOAPActionPattern(String soapActionPattern)
  {
    this.soapActionPattern = soapActionPattern;
    values.add(NullableValues.SoapActionPattern);
  }
  
  /**
   * Name, service type and collections are always overwritten and may become null. The other
   * fields replace the current value only when the source value is non-null, and are then recorded
   * in values. Password and both shared secrets are not copied.
   */
  public void fromConnectionData(RESTClientConnectionData data)
  {
    // These three are assigned directly rather than through the setters, so no requireNonNull runs
    // and values is not updated for them.
    this.name = data.getConnectionName();
    this.serviceType = data.getServiceType();
    this.collections = data.getCollections();
    if (data.getStaticMetadata() != null) setMetadata(data.getStaticMetadata());
    if (data.getURL() != null) setURL(data.getURL());
    // The Boolean from the getter is unboxed into the primitive setter parameter, here and for the
    // timestamp flag below; the null check keeps that unboxing from throwing.
    if (data.getUseCustomRootCertificates() != null) setUseCustomRootCertificates(data.getUseCustomRootCertificates());
    if (data.getClientCertificateName() != null) setClientCertificateName(data.getClientCertificateName());
    if (data.getServiceUser() != null) setServiceUser(data.getServiceUser());
    if (data.getCXSiteName() != null) setCXSiteName(data.getCXSiteName());
    if (data.getSchemaVersion() != null) setSchemaVersion(data.getSchemaVersion());
    if (data.getUseWSS() != null) setUseWSS(data.getUseWSS());
    if (data.getUseWSSTimestamp() != null) setUseWSSTimestamp(data.getUseWSSTimestamp());
    if (data.getBearerTokenName() != null) setBearerTokenName(data.getBearerTokenName());
    if (data.getSOAPActionPattern() != null) setSOAPActionPattern(data.getSOAPActionPattern());
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder)
  {
    // The checks run in a fixed order and stop at the first failure, and the second argument names
    // the failing field. Example: name, collections and url are set, serviceType is WEB_SERVICE
    // and schemaVersion is unset, so the request fails with field "version".
    if (this.name == null)
      throw new RESTClientValidationException("Connection name is required", "name");
    if (this.serviceType == null)
      throw new RESTClientValidationException("Connection service type is required", "serviceType");
    if (this.collections == null)
      throw new RESTClientValidationException("Connection collections is required", "collections");
    // A metadata-only service needs only static metadata. Every other type needs a url, and only
    // RIGHT_NOW and WEB_SERVICE have further required fields here.
    if (this.serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      if (this.metadata == null)
        throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
    } else {
      if (this.url == null)
        throw new RESTClientValidationException("Connection URL is required", "url");
      if (this.serviceType == DataServiceType.RIGHT_NOW) {
        if (this.cxSiteName == null)
          throw new RESTClientValidationException("Connection CX site name is required", "cxSiteName");
        if (this.serviceUser == null)
          throw new RESTClientValidationException("Connection username is required", "username");
        if (this.servicePassword == null)
          throw new RESTClientValidationException("Connection password is required", "password");
      } else if (this.serviceType == DataServiceType.WEB_SERVICE) {
        if (this.schemaVersion == null)
          throw new RESTClientValidationException("Connection version is required", "version");
        if (this.useWSS == null)
          throw new RESTClientValidationException("Connection web service security type is required", "useWSS");
        // A user and password are required only when a WS-Security mode other than NONE is chosen.
        if (this.useWSS != WSSecurityUseType.NONE) {
          if (this.serviceUser == null)
            throw new RESTClientValidationException("Connection username is required", "username");
          if (this.servicePassword == null)
            throw new RESTClientValidationException("Connection password is required", "password");
        }
      }
    }

    // Validation errors are thrown before this try, so they reach the caller unwrapped. Anything
    // thrown while writing JSON or configuring the builder is wrapped in RESTClientException.
    try
    {
      var bbos = new ByteBufferOutputStream();
      // The buffer is read only after this try-with-resources has closed the writer, so any output
      // the writer finishes on close is included.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      {
        buildConnectionsJSON(writer);
      }

      var jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.PUT);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(this.location,REST_PATH,new String[0]));
    }
    catch (Exception e)
    {
      throw new RESTClientException(e);
    }
  }
  
  /**
   * Writes one JSON object holding serviceName, serviceType (converted by
   * RESTClientConnectionData.dataServiceTypeToString) and collections. It is followed by at most
   * one nested block, because each block requires a different serviceType constant. A block is
   * written only when its type matches and at least one field in that type's ValueUtils set has
   * been recorded.
   */
  private void buildConnectionsJSON(JSONWriter writer) throws JSONException
  {
    writer.object();
    writer.key("serviceName").value(this.name);
    if (this.serviceType != null)
      writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(this.serviceType));
    
    writer.key("collections").value(this.collections);
    if (this.values.contains(NullableValues.Metadata) && this.serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      writer.key("metadata").object();
      writer.key("staticMetadata").value(this.metadata);
      writer.endObject();
    }
    
    if (ValueUtils.containsAny(this.values,ValueUtils.ServiceCloudValues) && this.serviceType == DataServiceType.RIGHT_NOW) {
      writer.key("serviceCloud").object();
      writer.key("url").value(this.url);
      if (this.useCustomRootCertificates != null)
        writer.key("useCustomRootCertificatesFlag").value(this.useCustomRootCertificates);
      // This is a membership test, not a null test. Calling setClientCertificateName(null) still
      // sends the key with a null value, while a name that was never set is left out.
      if (this.values.contains(NullableValues.ClientCertificateName))
        writer.key("clientCertificateName").value(this.clientCertificateName);
      // These use null tests, so a null user, password or site name is omitted rather than sent as
      // null.
      if (this.serviceUser != null)
        writer.key("username").value(this.serviceUser);
      if (this.servicePassword != null)
        writer.key("password").value(this.servicePassword);
      if (this.cxSiteName != null)
        writer.key("cxSiteName").value(this.cxSiteName);
      if (this.values.contains(NullableValues.SharedSecret))
        writer.key("sharedSecret").value(this.sharedSecret);
      if (this.values.contains(NullableValues.RnSharedSecret))
        writer.key("rnSharedSecret").value(this.rnSharedSecret);
      writer.endObject();
    }
    
    if (ValueUtils.containsAny(this.values,ValueUtils.WebServiceValues) && this.serviceType == DataServiceType.WEB_SERVICE) {
      writer.key("webService").object();
      writer.key("url").value(this.url);
      if (this.useCustomRootCertificates != null)
        writer.key("useCustomRootCertificatesFlag").value(this.useCustomRootCertificates);
      if (this.values.contains(NullableValues.ClientCertificateName))
        writer.key("clientCertificateName").value(this.clientCertificateName);
      if (this.schemaVersion != null)
        writer.key("schemaVersion").value(this.schemaVersion.getVersion());
      if (this.useWSS != null)
        writer.key("useWSS").value(this.useWSS.toString());
      
      // After createRequest's checks, useWSS is non-null for WEB_SERVICE, so this group is skipped
      // only for NONE.
      if (this.useWSS != WSSecurityUseType.NONE) {
        if (this.useWSSTimestamp != null)
          writer.key("useWSSTimestampFlag").value(this.useWSSTimestamp);
        if (this.serviceUser != null)
          writer.key("username").value(this.serviceUser);
        if (this.servicePassword != null)
          writer.key("password").value(this.servicePassword);
      }
      
      if (this.values.contains(NullableValues.BearerTokenName))
        writer.key("bearerTokenName").value(this.bearerTokenName);
      if (this.values.contains(NullableValues.SoapActionPattern))
        writer.key("soapActionPattern").value(this.soapActionPattern);
      writer.endObject();
    }
    
    if (ValueUtils.containsAny(this.values,ValueUtils.IntegrationCloudValues) && this.serviceType == DataServiceType.INTEGRATION_CLOUD) {
      writer.key("integrationCloud").object();
      writer.key("url").value(this.url);
      // The integration cloud and generic provider blocks test membership for username and
      // password, so a setter called with null sends an explicit null.
      if (this.values.contains(NullableValues.ServiceUser))
        writer.key("username").value(this.serviceUser);
      if (this.values.contains(NullableValues.ServicePassword))
        writer.key("password").value(this.servicePassword);
      writer.endObject();
    }
    
    if (ValueUtils.containsAny(this.values,ValueUtils.GenericProviderValues) && this.serviceType == DataServiceType.GENERIC_PROVIDER) {
      writer.key("genericProvider").object();
      writer.key("url").value(this.url);
      if (this.values.contains(NullableValues.ServiceUser))
        writer.key("username").value(this.serviceUser);
      if (this.values.contains(NullableValues.ServicePassword))
        writer.key("password").value(this.servicePassword);
      writer.endObject();
    }
    writer.endObject();
  }
}
