package com.oracle.determinations.hub.restclient.data.corswhitelist;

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

/**
 * REST API wrapper for patching the {@code CORS Whitelist}.
 */
public final class RESTClientPatchCORSWhitelist implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;

  /**
   * A null list means "not set", and such a list is left out of the PATCH body.
   */
  private List<String> hubWhitelist;
  private List<String> interviewWhitelist;
  private List<String> determinationsServerWhitelist;

  /**
   * A base URL for the REST call
   *
   * @param location The base URL
   */
  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * The CORS Whitelist for the hub service
   *
   * @param whitelist The whitelist
   */
  public void setHubWhitelist(List<String> whitelist) {
    // Null is rejected, so once a list is set it cannot be unset again on this instance.
    this.hubWhitelist = Objects.requireNonNull(whitelist);
  }

  /**
   * The CORS Whitelist for the interview server
   *
   * @param whitelist The whitelist
   */
  public void setInterviewWhitelist(List<String> whitelist) {
    this.interviewWhitelist = Objects.requireNonNull(whitelist);
  }

  /**
   * The CORS Whitelist for the determinations server
   *
   * @param whitelist The whitelist
   */
  public void setDeterminationsServerWhitelist(List<String> whitelist) {
    this.determinationsServerWhitelist = Objects.requireNonNull(whitelist);
  }

  /**
   * call to create the REST request
   *
   * @param builder {@link HttpClientRequestBuilder}
   */
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // Only a request with no lists at all is rejected, and the error names "hub" as the field.
    // Empty lists are allowed and are sent as [].
    if (hubWhitelist == null && interviewWhitelist == null && determinationsServerWhitelist == null) {
      throw new RESTClientValidationException("At least one CORS whitelist is required", "hub");
    }
    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        // The writer is closed before the buffer is taken at the next step, so the body is read
        // only after writing has finished.
        buildPatchSSLCertificateJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.PATCH);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (Exception e) {
      throw new RESTClientException(e);
    }
  }

  /**
   * Writes only the whitelists that have been set.
   *
   * @param writer {@link JSONWriter}
   * @throws JSONException if the JSON cannot be written
   */
  private void buildPatchSSLCertificateJSON(JSONWriter writer) throws JSONException {
    // Only the lists that were set are written, so PATCH changes just those. For example, calling
    // only setHubWhitelist gives {"hub":[...]}.
    writer.object();

    if (hubWhitelist != null) {
      writer.key("hub").value(hubWhitelist);
    }
    if (interviewWhitelist != null) {
      writer.key("interview").value(interviewWhitelist);
    }
    if (determinationsServerWhitelist != null) {
      writer.key("determinationsServer").value(determinationsServerWhitelist);
    }
    writer.endObject();
  }
}
