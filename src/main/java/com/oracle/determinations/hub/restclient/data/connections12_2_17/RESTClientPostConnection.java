/*
 * Builds an HTTP POST request that creates a connection through the 12.2.17 connections endpoint,
 * sending the full connection definition as JSON. Fields are filled by the setters or copied from
 * a RESTClientConnectionData by fromConnectionData. Location is not copied by that method and
 * comes only from setLocation. When the REST client calls createRequest, it first checks that the
 * fields required by the chosen service type are present. buildConnectionsJSON then writes them,
 * relying on those checks for the values it dereferences. The two boolean options are primitives,
 * so they default to false when never set.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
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
import java.util.List;
import java.util.Objects;

final public class RESTClientPostConnection implements RESTClientRequest {

  /**
   * The path has no placeholders, so createRESTUrl gets an empty argument array.
   */
  private static final String REST_PATH = "/12.2.17/connections";

  private String location;
  private String name;
  private DataServiceType serviceType;
  private List<String> workspaces;
  private String metadata;
  private String url;
  /**
   * Primitive, so an unset flag is sent as false rather than left out of the body; useWSSTimestamp
   * behaves the same.
   */
  private boolean useCustomRootCertificates;
  private String clientCertificateName;
  private String serviceUser;
  private String servicePassword;
  private String cxSiteName;
  private String sharedSecret;
  private String rnSharedSecret;
  private WebDataServiceVersion schemaVersion;
  private WSSecurityUseType useWSS;
  private boolean useWSSTimestamp;
  private String bearerTokenName;
  private String soapActionPattern;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setConnectionName(String name) {
    this.name = Objects.requireNonNull(name);
  }

  public void setServiceType(DataServiceType serviceType) {
    this.serviceType = serviceType;
  }

  public void setWorkspaces(List<String> collection) {
    this.workspaces = Objects.requireNonNull(collection);
  }

  public void setMetadata(String metadata) {
    this.metadata = metadata;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setUseCustomRootCertificates(boolean useCustomRootCertificates) {
    this.useCustomRootCertificates = useCustomRootCertificates;
  }

  public void setClientCertificateName(String clientCertificateName) {
    this.clientCertificateName = clientCertificateName;
  }

  public void setServiceUser(String serviceUser) {
    this.serviceUser = serviceUser;
  }

  public void setServicePassword(String servicePassword) {
    this.servicePassword = servicePassword;
  }

  public void setCXSiteName(String cxSiteName) {
    this.cxSiteName = cxSiteName;
  }

  public void setSharedSecret(String sharedSecret) {
    this.sharedSecret = sharedSecret;
  }

  public void setRNSharedSecret(String rnSharedSecret) {
    this.rnSharedSecret = rnSharedSecret;
  }

  public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  public void setUseWSS(WSSecurityUseType useWSS) {
    this.useWSS = useWSS;
  }

  public void setUseWSSTimestamp(boolean useWSSTimestamp) {
    this.useWSSTimestamp = useWSSTimestamp;
  }

  public void setBearerTokenName(String bearerTokenName) {
    this.bearerTokenName = bearerTokenName;
  }

  public void setSOAPActionPattern(String soapActionPattern) {
    this.soapActionPattern = soapActionPattern;
  }

  /**
   * Name, type and workspaces are copied as given, even when null, so a missing value shows up
   * later as a validation error in createRequest rather than here. Each other copied field is
   * overwritten only when the source value is non-null, which keeps anything set earlier.
   * Password, shared secrets and location are not copied and are set only through their setters.
   */
  public void fromConnectionData(RESTClientConnectionData data) {
    this.name = data.getConnectionName();
    this.serviceType = data.getServiceType();
    this.workspaces = data.getWorkspaces();
    if (data.getStaticMetadata() != null) {
      this.metadata = data.getStaticMetadata();
    }
    if (data.getURL() != null) {
      this.url = data.getURL();
    }
    if (data.getUseCustomRootCertificates() != null) {
      // Unboxes the Boolean into the primitive field; the null check above keeps unboxing from
      // failing.
      this.useCustomRootCertificates = data.getUseCustomRootCertificates();
    }
    if (data.getClientCertificateName() != null) {
      this.clientCertificateName = data.getClientCertificateName();
    }
    if (data.getServiceUser() != null) {
      this.serviceUser = data.getServiceUser();
    }
    if (data.getCXSiteName() != null) {
      this.cxSiteName = data.getCXSiteName();
    }
    if (data.getSchemaVersion() != null) {
      this.schemaVersion = data.getSchemaVersion();
    }
    if (data.getUseWSS() != null) {
      this.useWSS = data.getUseWSS();
    }
    if (data.getUseWSSTimestamp() != null) {
      this.useWSSTimestamp = data.getUseWSSTimestamp();
    }
    if (data.getBearerTokenName() != null) {
      this.bearerTokenName = data.getBearerTokenName();
    }
    if (data.getSOAPActionPattern() != null) {
      this.soapActionPattern = data.getSOAPActionPattern();
    }
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {

    // These checks run outside the try block, so they propagate as RESTClientValidationException
    // and stop the request before any JSON is written.
    if (name == null)
      throw new RESTClientValidationException(
        "Connection name is required", "name"
      );

    if (serviceType == null)
      throw new RESTClientValidationException(
        "Connection service type is required", "serviceType"
      );

    if (workspaces == null)
      throw new RESTClientValidationException(
        "Connection workspaces is required", "workspaces"
      );

    // Metadata-only connections need metadata and nothing else; every other type needs a URL plus
    // its own fields. INTEGRATION_CLOUD and GENERIC_PROVIDER need only the URL at this point.
    if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      if (metadata == null)
        throw new RESTClientValidationException(
          "Service metadata is required", "staticMetadata"
        );
    } else {
      if (url == null)
        throw new RESTClientValidationException(
          "Connection URL is required", "url"
        );

      if (serviceType == DataServiceType.RIGHT_NOW) {
        if (cxSiteName == null)
          throw new RESTClientValidationException(
            "Connection CX Site Name is required", "cxSiteName"
          );
        if (serviceUser == null)
          throw new RESTClientValidationException(
            "Connection username is required", "username"
          );
        if (servicePassword == null)
          throw new RESTClientValidationException(
            "Connection password is required", "password"
          );
      } else if (serviceType == DataServiceType.WEB_SERVICE) {

        if (schemaVersion == null)
          throw new RESTClientValidationException(
            "Connection version is required", "version"
          );

        if (useWSS == null)
          throw new RESTClientValidationException(
            "Connection web service security type is required", "useWSS"
          );

        // When useWSS is anything other than NONE, username and password are required. With NONE,
        // neither is checked, and buildConnectionsJSON leaves out username, password and the
        // timestamp flag.
        if (useWSS != WSSecurityUseType.NONE) {
          if (serviceUser == null)
            throw new RESTClientValidationException(
              "Connection username is required", "username"
            );

          if (servicePassword == null)
            throw new RESTClientValidationException(
              "Connection password is required", "password"
            );
        }
      }
    }

    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer is closed by try-with-resources before toByteBuffer is called, so the complete
      // document is in bbos when the buffer is taken.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildConnectionsJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(
        location, REST_PATH, new String[0]
      ));
    } catch (Exception e) {
      // Failures while writing JSON or configuring the builder are rethrown wrapped in
      // RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * Writes serviceName, serviceType and workspaces, then one nested object chosen by serviceType.
   * Values that createRequest requires are written unconditionally, while optional ones are left
   * out when null. For example, a WEB_SERVICE connection with useWSS NONE, no bearer token and no
   * SOAP action pattern gets a webService object holding only url, useCustomRootCertificatesFlag,
   * clientCertificateName if set, schemaVersion and useWSS.
   */
  private void buildConnectionsJSON(JSONWriter writer) throws JSONException {
    writer.object();

    writer.key("serviceName").value(name);

    if (serviceType != null) {
      writer.key("serviceType").value(serviceType.toJSONString());
    }

    writer.key("workspaces").value(workspaces);

    if (serviceType == DataServiceType.METADATA_ONLY_SERVICE) {
      // The metadata object is always written for this type; staticMetadata inside it is skipped
      // when null.
      writer.key("metadata").object();
      if (metadata != null) {
        writer.key("staticMetadata").value(metadata);
      }
      writer.endObject();
    }
    else if (serviceType == DataServiceType.RIGHT_NOW) {
      writer.key("serviceCloud").object();

      writer.key("url").value(url);

      writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);

      if (clientCertificateName != null) {
        writer.key("clientCertificateName")
          .value(clientCertificateName);
      }

      // username here and cxSiteName below are written without null checks because createRequest
      // requires them for RIGHT_NOW.
      writer.key("username").value(serviceUser);
      if (servicePassword != null) {
        writer.key("password").value(servicePassword);
      }

      writer.key("cxSiteName").value(cxSiteName);
      if (sharedSecret != null) {
        writer.key("sharedSecret").value(sharedSecret);
      }
      if (rnSharedSecret != null) {
        writer.key("rnSharedSecret").value(rnSharedSecret);
      }

      writer.endObject();
    }
    else if (serviceType == DataServiceType.WEB_SERVICE) {

      writer.key("webService");
      writer.object();

      writer.key("url").value(url);

      writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);

      if (clientCertificateName != null) {
        writer.key("clientCertificateName").value(clientCertificateName);
      }

      // schemaVersion and useWSS are dereferenced directly. The checks in createRequest keep them
      // non-null, so calling this method without those checks would throw a NullPointerException.
      writer.key("schemaVersion").value(schemaVersion.getVersion());

      writer.key("useWSS").value(useWSS.toString());

      if (useWSS != WSSecurityUseType.NONE) {

        writer.key("username").value(serviceUser);

        if (servicePassword != null) {
          writer.key("password").value(servicePassword);
        }

        writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
      }

      if (bearerTokenName != null) {
        writer.key("bearerTokenName").value(bearerTokenName);
      }

      if (soapActionPattern != null) {
        writer.key("soapActionPattern").value(soapActionPattern);
      }

      writer.endObject();
    }
    else if (serviceType == DataServiceType.INTEGRATION_CLOUD) {
      writer.key("integrationCloud").object();

      // url is required by createRequest for this type; username and password are optional and
      // left out when null.
      writer.key("url").value(url);
      if (serviceUser != null) {
        writer.key("username").value(serviceUser);
      }
      if (servicePassword != null) {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }
    else if (serviceType == DataServiceType.GENERIC_PROVIDER) {
      writer.key("genericProvider").object();

      writer.key("url").value(url);
      if (serviceUser != null) {
        writer.key("username").value(serviceUser);
      }
      if (servicePassword != null) {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }

    // Closes the top-level object after at most one nested service object.
    writer.endObject();
  }
}
