/*
 * Builds a PATCH request for one named certificate that carries only the fields being changed. The
 * current name selects the certificate through the {0} slot of the URL. newName and pemData are
 * optional, and each enters the JSON body only when set, so an empty object is sent when neither
 * was set. The body is written fully into memory and then passed to the builder as an input
 * stream.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.nio.ByteBuffer;
import java.util.Objects;

/******************************************************************************
 * REST Client Patch Client Certificate
 *
 * Supports the PATCH clientCertificates/{name} API.
 *
 */
public final class RESTClientPatchClientCertificate
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.13/clientCertificates/{0}";

  private String location;

  private String name;
  private String pemData;
  private String newName;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setName(String name) {
    // Null is rejected here with NullPointerException, so the null check in createRequest only
    // catches a name that was never set.
    this.name = Objects.requireNonNull(name);
  }

  public void setPEMData(String pemData) {
    this.pemData = pemData;
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // Thrown before the try, so this validation error reaches the caller as it is and is not
    // wrapped.
    if(name == null) throw new RESTClientValidationException("Certificate name is required", "name");

    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildPatchClientCertificateJSON(writer);
      }

      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.PATCH);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));

      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
    } catch(Exception e) {
      throw new RESTClientException(e);
    }
  }

  private void buildPatchClientCertificateJSON(JSONWriter writer)
    throws JSONException {
    writer.object();
      // A rename is sent only when it differs from the current name. With name "a", newName "a" is
      // omitted, while newName "b" writes "name":"b".
      if(newName != null && !newName.equals(name)) writer.key("name").value(newName);
      // PEM text is sent only when set, so a rename alone leaves the certificate content unchanged
      // in the body.
      if(pemData != null) writer.key("pemData").value(pemData);
    writer.endObject();
  }
}
