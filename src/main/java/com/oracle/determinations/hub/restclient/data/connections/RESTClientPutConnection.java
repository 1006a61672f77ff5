/*
 * Builds the HTTP PUT request that sends a data service connection's settings to the connections
 * endpoint as a JSON body. Callers fill the fields through the setters or fromConnectionData, then
 * hand a builder to createRequest. createRequest checks the fields required for the chosen service
 * type, writes the JSON, and sets the method, headers, body and URL on the builder. Most setters
 * also add a flag to values, and the JSON writer uses those flags to decide whether some optional
 * keys appear. Only the nested object that matches serviceType (metadata, serviceCloud or
 * webService) is ever written.
 */
package com.oracle.determinations.hub.restclient.data.connections;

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

/**
 * {@code PUT /12.2.12/connections} REST data class
 * 
 */
public final class RESTClientPutConnection
                                                 implements RESTClientRequest {

  /**
   * Appended to location by HttpRESTClient.createRESTUrl to form the request URL.
   */
  private static final String REST_PATH = "/12.2.12/connections";

  /**
   * Base location of the service; it is not checked by createRequest and is not written to the
   * JSON body.
   */
  private String                 location;

  private String                 name;
  private DataServiceType        serviceType;
  private List<String>           collections;
  private String                 metadata;
  private String                 url;
  /**
   * Boxed so that null can mean "never set"; buildConnectionsJSON omits usePrivateCertificateFlag
   * while it is null.
   */
  private Boolean                usePrivateCertificates;
  private String                 serviceUser;
  private String                 servicePassword;
  private String                 cxSiteName;
  private String                 sharedSecret;
  private String                 rnSharedSecret;
  private WebDataServiceVersion  schemaVersion;
  private WSSecurityUseType      useWSS;
  private Boolean                useWSSTimestamp;
  private String                 bearerTokenName;
  private String                 soapActionPattern;


  /**
   * Records which setters have been called, so "set to null" can be told apart from "never set";
   * sharedSecret, for example, is written as an explicit null only when its flag is present.
   */
  private final EnumSet<NullableValues> values = EnumSet.noneOf(NullableValues.class);


  /**
   * Connection modification data
   * 
   */
  public RESTClientPutConnection() {
  }


  /**
   * Specifies the Data Service location
   * 
   * @param location
   */
  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * Names the connection to be created.
   * 
   * @param name
   */
  public void setConnectionName(String name) {
    // Unlike most setters, a null name is rejected at once with a NullPointerException rather than
    // later by createRequest.
    this.name = Objects.requireNonNull(name);
    values.add(NullableValues.ServiceName);
  }

  /**
   * The kind of connection to create
   * 
   * @param serviceType
   */
  public void setServiceType(DataServiceType serviceType) {
    this.serviceType = serviceType;
    values.add(NullableValues.ServiceType);
  }

  /**
   * List of collections which will be enabled in this connection.
   * 
   * @param collections
   */
  public void setCollections(List<String> collections) {
    // A null list is rejected here with a NullPointerException, so collections can only be null
    // when fromConnectionData copied a null.
    this.collections = Objects.requireNonNull(collections);
    values.add(NullableValues.Collections);
  }

  /**
   * Static metadata for a metadata-only service
   * 
   * @param metadata
   */
  public void setMetadata(String metadata) {
    this.metadata = metadata;
    values.add(NullableValues.Metadata);
  }

  /**
   * URL of the associated data service connection
   * 
   * @param url
   */
  public void setURL(String url) {
    this.url = url;
    values.add(NullableValues.Url);
  }

  /**
   * Flag indicating whether private certificates are being used by the host
   * 
   * @param usePrivateCerficates
   */
  public void setUsePrivateCertificates(boolean usePrivateCerficates) {
    // The primitive parameter is boxed, so after this call usePrivateCertificates is never null.
    this.usePrivateCertificates = usePrivateCerficates;
    values.add(NullableValues.UsePrivateCertificates);
  }

  /**
   * Service user name
   * 
   * @param serviceUser
   */
  public void setServiceUser(String serviceUser) {
    this.serviceUser = serviceUser;
    values.add(NullableValues.ServiceUser);
  }

  /**
   * Service password
   * 
   * @param servicePassword
   */
  public void setServicePassword(String servicePassword) {
    this.servicePassword = servicePassword;
    values.add(NullableValues.ServicePassword);
  }

  /**
   * Name of RightNow site.
   * 
   * @param cxSiteName
   */
  public void setCXSiteName(String cxSiteName) {
    this.cxSiteName = cxSiteName;
    values.add(NullableValues.CxSiteName);
  }

  /**
   * Shared secret
   * 
   * @param sharedSecret
   */
  public void setSharedSecret(String sharedSecret) {
    this.sharedSecret = sharedSecret;
    values.add(NullableValues.SharedSecret);
  }

  /**
   * RightNow shared secret
   * 
   * @param rnSharedSecret
   */
  public void setRNSharedSecret(String rnSharedSecret) {
    this.rnSharedSecret = rnSharedSecret;
    values.add(NullableValues.RnSharedSecret);
  }

  /**
   * The version of the target Web Service being called
   * 
   * @param schemaVersion
   */
  public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
    values.add(NullableValues.SchemaVersion);
  }

  /**
   * Flag indicating the WSS Type to use.
   * 
   * @param useWSS
   */
  public void setUseWSS(WSSecurityUseType useWSS) {
    this.useWSS = useWSS;
    values.add(NullableValues.UseWSS);
  }

  /**
   * Flag indicating whether the remote web service should use a WSS timestamp
   * 
   * @param useWSSTimestamp
   */
  public void setUseWSSTimestamp(boolean useWSSTimestamp) {
    this.useWSSTimestamp = useWSSTimestamp;
    values.add(NullableValues.UseWSSTimestamp);
  }

  /**
   * Name of the bearer token.
   * 
   * @param bearerTokenName
   */
  public void setBearerTokenName(String bearerTokenName) {
    this.bearerTokenName = bearerTokenName;
    values.add(NullableValues.BearerTokenName);
  }

  /**
   * SOAP Action pattern
   * 
   * @param soapActionPattern
   */
  public void setSOAPActionPattern(String soapActionPattern) {
    this.soapActionPattern = soapActionPattern;
    values.add(NullableValues.SoapActionPattern);
  }

  /**
   * Initializes the fields in this template with data from a connection
   * 
   * @param data
   */
  public void fromConnectionData(RESTClientConnectionData data) {
    // Name, type and collections are always copied, even when null. Every other field is copied
    // only when data holds a non-null value, and otherwise keeps what was set before. Each such
    // copy is also recorded in values.
    this.name = data.getServiceName();
    this.serviceType = data.getServiceType();
    this.collections = data.getCollections();
    if (data.getStaticMetadata() != null) {
      setMetadata(data.getStaticMetadata());
    }
    if (data.getURL() != null) {
      setURL(data.getURL());
    }
    // The null check must come first, because passing a null Boolean to the primitive boolean
    // parameter would unbox it and throw a NullPointerException.
    if (data.getUsePrivateCertificate() != null) {
      setUsePrivateCertificates(data.getUsePrivateCertificate());
    }
    if (data.getServiceUser() != null) {
      setServiceUser(data.getServiceUser());
    }
    if (data.getCXSiteName() != null) {
      setCXSiteName(data.getCXSiteName());
    }
    if (data.getSchemaVersion() != null) {
      setSchemaVersion(data.getSchemaVersion());
    }
    if (data.getUseWSS() != null) {
      setUseWSS(data.getUseWSS());
    }
    // As above, the check stops a null Boolean from being unboxed into the primitive parameter.
    if (data.getUseWSSTimestamp() != null) {
      setUseWSSTimestamp(data.getUseWSSTimestamp());
    }
    if (data.getBearerTokenName() != null) {
      setBearerTokenName(data.getBearerTokenName());
    }
    if (data.getSOAPActionPattern() != null) {
      setSOAPActionPattern(data.getSOAPActionPattern());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // Validate
    if (name == null) {
      // Validation runs before any JSON is built and outside the try block, so these exceptions
      // reach the caller unwrapped and carry the name of the offending field.
      throw new RESTClientValidationException("Connection name is required", "name");
    }
    if (serviceType == null) {
      throw new RESTClientValidationException("Connection service type is required", "serviceType");
    }
    if (collections == null) {
      throw new RESTClientValidationException("Connection collections is required", "collections");
    }
    // A metadata-only connection needs only metadata. Every other type needs a URL, plus further
    // fields for RIGHT_NOW and WEB_SERVICE. Any other type needs nothing beyond the URL.
    if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      if (metadata == null) {
        throw new RESTClientValidationException("Service metadata is required", "staticMetadata");
      }
    }
    else {
      if (url == null) {
        throw new RESTClientValidationException("Connection URL is required", "url");
      }
      if (serviceType == DataServiceType.RIGHT_NOW) {
        if (cxSiteName == null) {
          throw new RESTClientValidationException("Connection CX site name is required", "cxSiteName");
        }
        if (serviceUser == null) {
          throw new RESTClientValidationException("Connection username is required", "username");
        }
        if (servicePassword == null) {
          throw new RESTClientValidationException("Connection password is required", "password");
        }
      }
      else if (serviceType == DataServiceType.WEB_SERVICE) {
        if (schemaVersion == null) {
          throw new RESTClientValidationException("Connection version is required", "version");
        }
        if (useWSS == null) {
          throw new RESTClientValidationException("Connection web service security type is required", "useWSS");
        }
        // Credentials are needed only when some WS-Security mode is used; with NONE, a missing
        // username and password pass validation.
        if (useWSS != WSSecurityUseType.NONE) {
          if (serviceUser == null) {
            throw new RESTClientValidationException("Connection username is required", "username");
          }
          if (servicePassword == null) {
            throw new RESTClientValidationException("Connection password is required", "password");
          }
        }
      }
    }

    // Any failure while writing the JSON or setting up the builder is wrapped in a
    // RESTClientException.
    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();

      // The writer is closed by try-with-resources before bbos is turned into a buffer, so the
      // whole JSON object has been written when toByteBuffer runs.
      try (final JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildConnectionsJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.PUT);
      builder.withContentType(HttpContentType.JSON);
      // Asks the server for a gzip-compressed response body.
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    }
    catch (Exception e) {
      throw new RESTClientException(e);
    }
  }

  /**
   * Builds the JSON object for this data.
   * 
   * @param writer a JSON writer used to build the object.
   * @throws JSONException if an error occurs writing the JSON object.
   */
  private void buildConnectionsJSON(JSONWriter writer) throws JSONException {
    // Runs only after createRequest's checks have passed, so name, serviceType and collections are
    // non-null here, and url is non-null for any type other than METADATA_ONLY_SERVICE.
    writer.object();
    writer.key("serviceName").value(name);
    if (serviceType != null) {
      // The enum is turned into the service's wire name by RESTClientConnectionData rather than by
      // its own toString.
      writer.key("serviceType").value(RESTClientConnectionData.dataServiceTypeToString(serviceType));
    }
    writer.key("collections").value(collections);

    // Both conditions must hold: if metadata was set but serviceType is WEB_SERVICE, no metadata
    // key is written at all.
    if (values.contains(NullableValues.Metadata) && serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      writer.key("metadata").object();
      writer.key("staticMetadata").value(metadata);
      writer.endObject();
    }

    // Even when one of these flags is set, the serviceCloud object is written only for a RIGHT_NOW
    // connection.
    if (ValueUtils.containsAny(values, ValueUtils.ServiceCloudValues)) {
      if (serviceType == DataServiceType.RIGHT_NOW) {
        writer.key("serviceCloud").object();
        // Written without a null check; validation has already required url for this service type.
        writer.key("url").value(url);
        if (usePrivateCertificates != null) {
          writer.key("usePrivateCertificateFlag").value(usePrivateCertificates);
        }
        if (serviceUser != null) {
          writer.key("username").value(serviceUser);
        }
        if (servicePassword != null) {
          writer.key("password").value(servicePassword);
        }
        if (cxSiteName != null) {
          writer.key("cxSiteName").value(cxSiteName);
        }
        // Written whenever setSharedSecret was called, even with null, so the request can send an
        // explicit null. Username and password, by contrast, are left out when null.
        if (values.contains(NullableValues.SharedSecret)) {
          writer.key("sharedSecret").value(sharedSecret);
        }
        if (values.contains(NullableValues.RnSharedSecret)) {
          writer.key("rnSharedSecret").value(rnSharedSecret);
        }
        writer.endObject();
      }
    }

    // Even when one of these flags is set, the webService object is written only for a WEB_SERVICE
    // connection.
    if (ValueUtils.containsAny(values, ValueUtils.WebServiceValues)) {
      if (serviceType == DataServiceType.WEB_SERVICE) {
        writer.key("webService").object();
        writer.key("url").value(url);
        if (usePrivateCertificates != null) {
          writer.key("usePrivateCertificateFlag").value(usePrivateCertificates);
        }
        if (schemaVersion != null) {
          writer.key("schemaVersion").value(schemaVersion.getVersion());
        }
        if (useWSS != null) {
          // useWSS is written using the enum's toString form, while schemaVersion uses getVersion.
          writer.key("useWSS").value(useWSS.toString());
        }
        // With useWSS set to NONE, the timestamp flag and the credentials are left out even if
        // they were set. For example, NONE with a serviceUser of "u" writes no username key.
        if (useWSS != WSSecurityUseType.NONE) {
          if (useWSSTimestamp != null) {
            writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
          }
          if (serviceUser != null) {
            writer.key("username").value(serviceUser);
          }
          if (servicePassword != null) {
            writer.key("password").value(servicePassword);
          }
        }
        // As with sharedSecret, these two keys follow their setter flags, so a null set through
        // the setter is sent as an explicit null.
        if (values.contains(NullableValues.BearerTokenName)) {
          writer.key("bearerTokenName").value(bearerTokenName);
        }
        if (values.contains(NullableValues.SoapActionPattern)) {
          writer.key("soapActionPattern").value(soapActionPattern);
        }
        writer.endObject();
      }
    }

    writer.endObject();
  }
}
