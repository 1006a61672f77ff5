/*
 * Builds a POST request that creates a client certificate from a name and PEM text, both required,
 * and sends them as JSON to the collection path under the set location. Values come from the
 * setters, or the name from fromSSLCertificateData. createRequest validates both fields, writes
 * the body into memory and then configures the builder with it.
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
 * REST Client POST Client Certificate
 *
 * Supports the POST clientCertificates api.
 *
 */
public final class RESTClientPostClientCertificate
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.13/clientCertificates";

  private String location;

  private String name;
  private String pemData;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setName(String name) {
    // Null is rejected here with NullPointerException. The check in createRequest catches a name
    // that was never set or was copied as null.
    this.name = Objects.requireNonNull(name);
  }

  public void setPEMData(String pemData) {
    this.pemData = pemData;
  }

  /**
   * Copies only the name, and does so without requireNonNull, so a parsed certificate with no name
   * leaves name null and createRequest fails validation. pemData still has to be set separately.
   */
  public void fromSSLCertificateData(RESTClientCertificateData data) {
    this.name = data.getName();
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    if(name == null) throw new RESTClientValidationException("Certificate name is required", "name");
    // Both checks run before any output is written and outside the try, so they propagate
    // unwrapped.
    if(pemData == null) throw new RESTClientValidationException("PEM text is required", "pemData");

    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildClientCertificateJSON(writer);
      }

      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));

      // The URL carries no name; the certificate is identified only by the "name" key in the body.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch(Exception e) {
      // Failures in JSON writing or URL building become RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * Writes {"name": ..., "pemData": ...}. Both keys are always present because createRequest has
   * already rejected nulls.
   */
  private void buildClientCertificateJSON(JSONWriter writer)
    throws JSONException {
    writer.object();
      writer.key("name").value(name);
      writer.key("pemData").value(pemData);
    writer.endObject();
  }
}
