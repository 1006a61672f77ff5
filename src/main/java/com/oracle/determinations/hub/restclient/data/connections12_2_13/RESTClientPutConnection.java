/*
 * Builds the PUT request that saves a connection at the 12.2.13 connections endpoint. Callers fill
 * fields through the setters or fromConnectionData, then call createRequest. createRequest checks
 * the fields required for the chosen service type, writes them as JSON into an in-memory buffer
 * through buildConnectionsJSON, and passes the method, headers, body and URL to the builder. Every
 * setter except setLocation also records its field in the shared values set. buildConnectionsJSON
 * reads that set to decide whether a key is written even when its value is null.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.restclient.data.connections12_2_16.ValueUtils;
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

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public final class RESTClientPutConnection implements RESTClientRequest
{
  /**
   * Fixed path with no placeholder; createRESTUrl combines it with location.
   */
  private static final String REST_PATH = "/12.2.13/connections";

  private String          location;
  private String          name;
  private DataServiceType serviceType;
  private List<String>    collections;
  private String          metadata;
  private String          url;
  private Boolean         useCustomRootCertificates;
  private String          clientCertificateName;
  private String          serviceUser;
  private String          servicePassword;
  private String          cxSiteName;
  private String          sharedSecret;
  private String          rnSharedSecret;
  private WebDataServiceVersion schemaVersion;
  private WSSecurityUseType     useWSS;
  private Boolean               useWSSTimestamp;
  private String          bearerTokenName;
  private String          soapActionPattern;

  /**
   * Tells a field that was set to null apart from one never set. For example,
   * setClientCertificateName(null) still adds ClientCertificateName, so buildConnectionsJSON
   * writes "clientCertificateName" with a null value.
   */
  private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);

  public void setLocation(String location)
  { this.location = location; }

  public void setConnectionName(String name)
  { this.name = Objects.requireNonNull(name);
    values.add( NullableValues.ServiceName);
  }

  public void setServiceType(DataServiceType serviceType)
  { this.serviceType = serviceType;
    values.add( NullableValues.ServiceType);
  }

  public void setCollections(List<String> collections)
  { this.collections = Objects.requireNonNull(collections);
    values.add( NullableValues.Collections);
  }

  public void setMetadata(String metadata)
  { this.metadata = metadata;
    values.add(NullableValues.Metadata);
  }

  public void setURL(String url)
  { this.url = url;
    values.add(NullableValues.Url);
  }

  /**
   * The primitive parameter is boxed into the Boolean field, so once this setter runs the field is
   * never null.
   */
  public void setUseCustomRootCertificates(boolean usePrivateCerficates)
  { this.useCustomRootCertificates = usePrivateCerficates;
    values.add(NullableValues.UseCustomRootCertificates);
  }

  public void setClientCertificateName(String clientCertificateName)
  { this.clientCertificateName = clientCertificateName;
    values.add(NullableValues.ClientCertificateName);
  }

  public void setServiceUser(String serviceUser)
  { this.serviceUser = serviceUser;
    values.add(NullableValues.ServiceUser);
  }

  public void setServicePassword(String servicePassword)
  { this.servicePassword = servicePassword;
    values.add(NullableValues.ServicePassword);
  }

  public void setCXSiteName(String cxSiteName)
  { this.cxSiteName = cxSiteName;
    values.add(NullableValues.CxSiteName);
  }

  public void setSharedSecret(String sharedSecret)
  { this.sharedSecret = sharedSecret;
    values.add(NullableValues.SharedSecret);
  }

  public void setRNSharedSecret(String rnSharedSecret)
  { this.rnSharedSecret = rnSharedSecret;
    values.add(NullableValues.RnSharedSecret);
  }

  public void setSchemaVersion(WebDataServiceVersion schemaVersion)
  { this.schemaVersion = schemaVersion;
    values.add(NullableValues.SchemaVersion);
  }

  public void setUseWSS(WSSecurityUseType useWSS)
  { this.useWSS = useWSS;
    values.add(NullableValues.UseWSS);
  }

  public void setUseWSSTimestamp(boolean useWSSTimestamp)
  { this.useWSSTimestamp = useWSSTimestamp;
    values.add(NullableValues.UseWSSTimestamp);
  }

  public void setBearerTokenName(String bearerTokenName)
  { this.bearerTokenName = bearerTokenName;
    values.add(NullableValues.BearerTokenName);
  }

  public void setSOAPActionPattern(String soapActionPattern)
  { this.soapActionPattern = soapActionPattern;
    values.add(NullableValues.SoapActionPattern);
  }

  /**
   * Name, service type and collections are always overwritten, even with null. Other fields are
   * copied only when the source value is non-null, so values set earlier are kept, and each copy is
   * recorded in values. The password, shared secret and RN shared secret are not copied.
   */
  public void fromConnectionData(RESTClientConnectionData data)
  { name        = data.getConnectionName();
    // These three direct assignments bypass the setters, so they skip the non-null checks and add
    // no entries to values.
    serviceType = data.getServiceType();
    collections = data.getCollections();

    // A null in the source skips the setter, which leaves both the current field and its values
    // entry unchanged.
    if (data.getStaticMetadata() != null) setMetadata(data.getStaticMetadata());
    if (data.getURL()            != null) setURL(data.getURL());

    if (data.getUseCustomRootCertificates() != null)
      setUseCustomRootCertificates(data.getUseCustomRootCertificates());

    if (data.getClientCertificateName() != null)
      setClientCertificateName(data.getClientCertificateName());

    if (data.getServiceUser() != null) setServiceUser(data.getServiceUser());

    if (data.getCXSiteName() != null) setCXSiteName(data.getCXSiteName());

    if (data.getSchemaVersion() != null) setSchemaVersion(data.getSchemaVersion());

    if (data.getUseWSS() != null) setUseWSS(data.getUseWSS());

    if (data.getUseWSSTimestamp() != null)
      setUseWSSTimestamp(data.getUseWSSTimestamp());

    if (data.getBearerTokenName() != null)
      setBearerTokenName(data.getBearerTokenName());

    if (data.getSOAPActionPattern() != null)
      setSOAPActionPattern(data.getSOAPActionPattern());
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder)
  { if (name == null)
      throw new RESTClientValidationException("Connection name is required", "name");

    if (serviceType == null)
      throw new RESTClientValidationException("Connection service type is required", "serviceType");

    if (collections == null)
      throw new RESTClientValidationException("Connection collections is required", "collections");

    // A metadata-only service needs only metadata and skips the url check. Every other type needs
    // a url.
    if (serviceType == DataServiceType.METADATA_ONLY_SERVICE)
    { if (metadata == null)
        throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
    }
    else
    { if (url == null)
        throw new RESTClientValidationException("Connection URL is required", "url");

      // RIGHT_NOW needs a site name, user and password. fromConnectionData never copies the
      // password, so setServicePassword must be called before createRequest for this type.
      if (serviceType == DataServiceType.RIGHT_NOW)
      { if (cxSiteName == null)
          throw new RESTClientValidationException("Connection CX site name is required", "cxSiteName");

        if (serviceUser == null)
          throw new RESTClientValidationException("Connection username is required", "username");

        if (servicePassword == null)
          throw new RESTClientValidationException("Connection password is required", "password");
      }
      else
      if (serviceType == DataServiceType.WEB_SERVICE)
      { if (schemaVersion == null)
          throw new RESTClientValidationException("Connection version is required", "version");

        if (useWSS == null)
          throw new RESTClientValidationException("Connection web service security type is required", "useWSS");

        // Example: WEB_SERVICE with useWSS NONE needs url, schemaVersion and useWSS but no
        // credentials; any other security type also needs user and password.
        if (useWSS != WSSecurityUseType.NONE)
        { if (serviceUser == null)
            throw new RESTClientValidationException("Connection username is required", "username");

          if (servicePassword == null)
            throw new RESTClientValidationException("Connection password is required", "password");
        }
      }
    }

    // Validation exceptions above are thrown outside this try and reach the caller unchanged.
    // Anything thrown while writing JSON or configuring the builder is wrapped in
    // RESTClientException.
    try
    { ByteBufferOutputStream bbos = new ByteBufferOutputStream();

      // The writer is closed by try-with-resources before toByteBuffer reads the buffer.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      { buildConnectionsJSON(writer);
      }

       ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.PUT);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      // The whole request body comes from the in-memory buffer, so it is fully built before the
      // builder receives it.
      builder.withInput( new ByteBufferInputStream(jsonData) );
      builder.withLocation( HttpRESTClient.createRESTUrl(location, REST_PATH) );
    }
    catch (Exception e)
    { throw new RESTClientException(e);
    }
  }

  /**
   * Writes a single object. serviceName and collections are always written and serviceType only
   * when set. After them comes at most one of the metadata, serviceCloud or webService blocks,
   * chosen by serviceType. Keys guarded by values.contains are written even when null, while keys
   * guarded by a null check are left out when null.
   */
  private void buildConnectionsJSON(JSONWriter writer) throws JSONException
  { writer.object();
      writer.key("serviceName").value(name);

      if (serviceType != null)
        writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));

      writer.key("collections").value(collections);

      // The metadata block needs both setMetadata to have been called and a metadata-only type, so
      // metadata set for any other type is never sent.
      if (values.contains(NullableValues.Metadata) &&
          (serviceType == DataServiceType.METADATA_ONLY_SERVICE))
      { writer.key("metadata").object();
          writer.key("staticMetadata").value(metadata);
        writer.endObject();
      }

      // Written only for RIGHT_NOW, and only when values holds at least one member of
      // ValueUtils.ServiceCloudValues.
      if (ValueUtils.containsAny(values, ValueUtils.ServiceCloudValues) &&
          (serviceType == DataServiceType.RIGHT_NOW))
      { writer.key("serviceCloud").object();
          // Written without a check because validation already required url for this type.
          writer.key("url").value(url);

          if (useCustomRootCertificates != null)
            writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);

          if (values.contains(NullableValues.ClientCertificateName))
            writer.key("clientCertificateName").value(clientCertificateName);

          if (serviceUser != null)
            writer.key("username").value(serviceUser);

          if (servicePassword != null)
            writer.key("password").value(servicePassword);

          if (cxSiteName != null)
            writer.key("cxSiteName").value(cxSiteName);

          // Both shared secrets are only recorded through their setters, because
          // fromConnectionData does not copy them.
          if (values.contains(NullableValues.SharedSecret))
            writer.key("sharedSecret").value(sharedSecret);

          if (values.contains(NullableValues.RnSharedSecret))
            writer.key("rnSharedSecret").value(rnSharedSecret);
        writer.endObject();
      }

      // The webService block follows the same pattern: WEB_SERVICE type plus any member of
      // ValueUtils.WebServiceValues in values.
      if (ValueUtils.containsAny(values, ValueUtils.WebServiceValues) &&
          (serviceType == DataServiceType.WEB_SERVICE))
      { writer.key("webService").object();
          writer.key("url").value(url);

          if (useCustomRootCertificates != null)
            writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);

          if (values.contains(NullableValues.ClientCertificateName))
            writer.key("clientCertificateName").value(clientCertificateName);

          if (schemaVersion != null)
            writer.key("schemaVersion").value(schemaVersion.getVersion());

          if (useWSS != null)
            writer.key("useWSS").value(useWSS.toString());

          // The timestamp flag and credentials are omitted when useWSS is NONE, even if they were
          // set.
          if (useWSS != WSSecurityUseType.NONE)
          { if (useWSSTimestamp != null)
              writer.key("useWSSTimestampFlag").value(useWSSTimestamp);

            if (serviceUser != null)
              writer.key("username").value(serviceUser);

            if (servicePassword != null)
              writer.key("password").value(servicePassword);
          }

          // Like the certificate name, an explicitly set null bearer token or SOAP action pattern
          // is still sent as a null value.
          if (values.contains(NullableValues.BearerTokenName))
            writer.key("bearerTokenName").value(bearerTokenName);

          if (values.contains(NullableValues.SoapActionPattern))
            writer.key("soapActionPattern").value(soapActionPattern);
        writer.endObject();
      }
    writer.endObject();
  }
}
