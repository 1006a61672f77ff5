/*
 * Builds an HTTP PATCH request that changes selected fields of one existing connection through the
 * 12.2.17 connections endpoint; the connection is named in the URL path. Every setter except
 * setLocation stores its value and also records a flag in the values set.
 * buildPatchConnectionsJSON uses those flags so that only fields a caller touched are sent. Some
 * fields are sent whenever their flag was recorded, even with a null value, while others are sent
 * only when non-null. The caller sets fields, then the REST client calls createRequest, which
 * validates, writes the JSON body and fills in the method, headers, body and URL.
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
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

final public class RESTClientPatchConnection implements RESTClientRequest {

  /**
   * The {0} placeholder is filled with the connection name by createRESTUrl, so the name picks
   * which connection is patched.
   */
  private static final String REST_PATH = "/12.2.17/connections/{0}";

  private String location;
  private String name;
  private DataServiceType serviceType;
  private List<String> workspaces;
  private String metadata;
  private String url;
  /**
   * Boxed so that null means the flag was never set; buildPatchConnectionsJSON sends it only when
   * it is non-null, and useWSSTimestamp works the same way.
   */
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
   * Records which setters were called. This lets the body tell "not given" apart from "set to
   * null" for fields such as metadata, clientCertificateName and the shared secrets, and decides
   * whether each nested service object is written at all.
   */
  private final EnumSet<ValueUtils.NullableValues> values = EnumSet.noneOf(ValueUtils.NullableValues.class);

  public void setLocation(String location) {
    this.location = location;
  }

  public void setConnectionName(String name) {
    // Null is refused here because the name is the argument for the URL path placeholder.
    this.name = Objects.requireNonNull(name);
    this.values.add(ValueUtils.NullableValues.ServiceName);
  }

  public void setServiceType(DataServiceType serviceType) {
    // A null type is stored and flagged, but createRequest rejects it, since the type picks which
    // nested object the body may contain.
    this.serviceType = serviceType;
    this.values.add(ValueUtils.NullableValues.ServiceType);
  }

  public void setWorkspaces(List<String> workspaces) {
    this.workspaces = Objects.requireNonNull(workspaces);
    this.values.add(ValueUtils.NullableValues.Workspaces);
  }

  public void setMetadata(String metadata) {
    // Null is allowed here: with the flag recorded and the type METADATA_ONLY_SERVICE, it makes
    // the body carry "metadata" as an explicit JSON null.
    this.metadata = metadata;
    this.values.add(ValueUtils.NullableValues.Metadata);
  }

  public void setURL(String url) {
    this.url = url;
    this.values.add(ValueUtils.NullableValues.Url);
  }

  public void setUseCustomRootCertificates(boolean usePrivateCerficates) {
    this.useCustomRootCertificates = usePrivateCerficates;
    this.values.add(ValueUtils.NullableValues.UseCustomRootCertificates);
  }

  public void setClientCertificateName(String clientCertificateName) {
    this.clientCertificateName = clientCertificateName;
    this.values.add(ValueUtils.NullableValues.ClientCertificateName);
  }

  public void setServiceUser(String serviceUser) {
    this.serviceUser = serviceUser;
    this.values.add(ValueUtils.NullableValues.ServiceUser);
  }

  public void setServicePassword(String servicePassword) {
    this.servicePassword = servicePassword;
    this.values.add(ValueUtils.NullableValues.ServicePassword);
  }

  public void setCXSiteName(String cxSiteName) {
    this.cxSiteName = cxSiteName;
    this.values.add(ValueUtils.NullableValues.CxSiteName);
  }

  public void setSharedSecret(String sharedSecret) {
    this.sharedSecret = sharedSecret;
    this.values.add(ValueUtils.NullableValues.SharedSecret);
  }

  public void setRNSharedSecret(String rnSharedSecret) {
    this.rnSharedSecret = rnSharedSecret;
    this.values.add(ValueUtils.NullableValues.RnSharedSecret);
  }

  public void setSchemaVersion(WebDataServiceVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
    this.values.add(ValueUtils.NullableValues.SchemaVersion);
  }

  public void setUseWSS(WSSecurityUseType useWSS) {
    this.useWSS = useWSS;
    this.values.add(ValueUtils.NullableValues.UseWSS);
  }

  public void setUseWSSTimestamp(boolean useWSSTimestamp) {
    this.useWSSTimestamp = useWSSTimestamp;
    this.values.add(ValueUtils.NullableValues.UseWSSTimestamp);
  }

  public void setBearerTokenName(String bearerTokenName) {
    this.bearerTokenName = bearerTokenName;
    this.values.add(ValueUtils.NullableValues.BearerTokenName);
  }

  public void setSOAPActionPattern(String soapActionPattern) {
    this.soapActionPattern = soapActionPattern;
    this.values.add(ValueUtils.NullableValues.SoapActionPattern);
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {

    // Validation throws before the try block, so these errors reach the caller as
    // RESTClientValidationException rather than wrapped in RESTClientException. Every patch needs
    // both a name, for the URL, and a service type, to choose the nested object.
    if (name == null)
      throw new RESTClientValidationException(
        "Connection name is required", "name"
      );

    if (serviceType == null)
      throw new RESTClientValidationException(
        "Connection service type is required", "serviceType"
      );

    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer is closed by try-with-resources before toByteBuffer is called, so the whole
      // JSON document has been written to bbos by the time the buffer is taken.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildPatchConnectionsJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.PATCH);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(
        location, REST_PATH, new String[]{name}
      ));
    } catch (Exception e) {
      // Any failure while writing JSON or configuring the builder is rethrown wrapped in
      // RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * Writes one top-level object holding serviceType, workspaces if set, and at most one nested
   * block: each block needs a different serviceType constant. A block is written only when the
   * type matches and at least one flag from that type's ValueUtils group was recorded. For
   * example, metadata set while the type is WEB_SERVICE is left out, and a url set with type
   * METADATA_ONLY_SERVICE appears nowhere in the body.
   */
  private void buildPatchConnectionsJSON(JSONWriter writer) throws JSONException {
    writer.object();

    if (serviceType != null) {
      writer.key("serviceType").value(serviceType.toJSONString());
    }

    if (workspaces != null) {
      writer.key("workspaces").value(workspaces);
    }

    // Metadata is sent only for METADATA_ONLY_SERVICE. A null value becomes an explicit JSON null;
    // a non-null one is wrapped as an object with a staticMetadata key.
    if (
      values.contains(ValueUtils.NullableValues.Metadata) &&
        serviceType == DataServiceType.METADATA_ONLY_SERVICE
    ) {
      if (metadata == null) {
        writer.key("metadata").nullValue();
      } else {
        writer.key("metadata").object();
        writer.key("staticMetadata").value(metadata);
        writer.endObject();
      }
    }

    if (
      ValueUtils.containsAny(values, ValueUtils.ServiceCloudValues) &&
        serviceType == DataServiceType.RIGHT_NOW
    ) {
      writer.key("serviceCloud").object();

      // Inside this block, url, the certificate flag, username, password and cxSiteName are sent
      // only when non-null. clientCertificateName and both shared secrets are passed to the writer
      // whenever their setter was called, even with null.
      if (url != null) {
        writer.key("url").value(url);
      }

      if (useCustomRootCertificates != null) {
        writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
      }

      if (values.contains(ValueUtils.NullableValues.ClientCertificateName)) {
        writer.key("clientCertificateName")
          .value(clientCertificateName);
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

      if (values.contains(ValueUtils.NullableValues.SharedSecret)) {
        writer.key("sharedSecret").value(sharedSecret);
      }

      if (values.contains(ValueUtils.NullableValues.RnSharedSecret)) {
        writer.key("rnSharedSecret").value(rnSharedSecret);
      }

      writer.endObject();
    }

    if (
      ValueUtils.containsAny(values, ValueUtils.WebServiceValues) &&
        serviceType == DataServiceType.WEB_SERVICE
    ) {
      writer.key("webService").object();

      if (url != null) {
        writer.key("url").value(url);
      }

      if (useCustomRootCertificates != null) {
        writer.key("useCustomRootCertificatesFlag").value(useCustomRootCertificates);
      }

      if (values.contains(ValueUtils.NullableValues.ClientCertificateName)) {
        writer.key("clientCertificateName").value(clientCertificateName);
      }

      // Here username is gated by its flag rather than by a null check, so a null user set by the
      // caller is still passed to the writer. Password is still sent only when non-null.
      if (values.contains(ValueUtils.NullableValues.ServiceUser)) {
        writer.key("username").value(serviceUser);
      }

      if (servicePassword != null) {
        writer.key("password").value(servicePassword);
      }

      if (schemaVersion != null) {
        // The version is sent through getVersion(), and the security type below through its
        // toString() form.
        writer.key("schemaVersion").value(schemaVersion.getVersion());
      }

      if (useWSS != null) {
        writer.key("useWSS").value(useWSS.toString());
      }

      if (useWSSTimestamp != null) {
        writer.key("useWSSTimestampFlag").value(useWSSTimestamp);
      }

      if (values.contains(ValueUtils.NullableValues.BearerTokenName)) {
        writer.key("bearerTokenName").value(bearerTokenName);
      }

      if (values.contains(ValueUtils.NullableValues.SoapActionPattern)) {
        writer.key("soapActionPattern").value(soapActionPattern);
      }

      writer.endObject();
    }

    if (
      ValueUtils.containsAny(values, ValueUtils.IntegrationCloudValues) &&
        serviceType == DataServiceType.INTEGRATION_CLOUD
    ) {
      writer.key("integrationCloud").object();

      if (url != null) {
        writer.key("url").value(url);
      }

      // Integration cloud sends username and password whenever their setters were called, null
      // included; url is still sent only when non-null.
      if (values.contains(ValueUtils.NullableValues.ServiceUser)) {
        writer.key("username").value(serviceUser);
      }

      if (values.contains(ValueUtils.NullableValues.ServicePassword)) {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }

    if (
      ValueUtils.containsAny(values, ValueUtils.GenericProviderValues) &&
        serviceType == DataServiceType.GENERIC_PROVIDER
    ) {
      // Same rules as the integration cloud block, under the genericProvider key.
      writer.key("genericProvider").object();

      if (url != null) {
        writer.key("url").value(url);
      }

      if (values.contains(ValueUtils.NullableValues.ServiceUser)) {
        writer.key("username").value(serviceUser);
      }

      if (values.contains(ValueUtils.NullableValues.ServicePassword)) {
        writer.key("password").value(servicePassword);
      }

      writer.endObject();
    }

    // Closes the top-level object; each nested block above has already closed its own object.
    writer.endObject();
  }
}
