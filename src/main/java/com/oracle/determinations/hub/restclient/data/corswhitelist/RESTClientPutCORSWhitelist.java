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
 * REST API wrapper for replacing the {@code CORS Whitelist}.
 */
public final class RESTClientPutCORSWhitelist implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;

  /**
   * Stays null until it is set or copied in. createRequest refuses to send a null list.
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
    this.hubWhitelist = Objects.requireNonNull(whitelist);
  }

  /**
   * The CORS Whitelist for the interview service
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
   * Copies values from the specified {@link RESTClientCORSWhitelistData}.
   *
   * @param data {@link RESTClientCORSWhitelistData} instance
   */
  public void fromCORSWhitelistData(RESTClientCORSWhitelistData data) {
    // These are the same list objects the data holds, not copies. A null from an absent key or an
    // error response is stored as is and rejected later.
    hubWhitelist = data.getHubWhitelist();
    determinationsServerWhitelist = data.getDeterminationsServerWhitelist();
    interviewWhitelist = data.getInterviewWhitelist();
  }

  /**
   * call to create the REST request
   *
   * @param builder {@link HttpClientRequestBuilder}
   */
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // A full replacement needs every list. The first null one found, in this order, is named in
    // the error.
    if (hubWhitelist == null) {
      throw new RESTClientValidationException("Hub CORS whitelist is required", "hub");
    }
    if (interviewWhitelist == null) {
      throw new RESTClientValidationException("Interview CORS whitelist is required", "interview");
    }
    if (determinationsServerWhitelist == null) {
      throw new RESTClientValidationException("DeterminationsServer CORS whitelist is required", "determinationsServer");
    }
    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer is closed before the buffer is read, so the body is complete when it is taken.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildCORSWhitelistJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.PUT);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (Exception e) {
      // Every failure after validation surfaces as RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * @param writer {@link JSONWriter}
   * @throws JSONException if the JSON cannot be written
   */
  private void buildCORSWhitelistJSON(JSONWriter writer) throws JSONException {
    // Unlike PATCH, the body always carries all three keys, so every whitelist is replaced.
    writer.object();
    writer.key("hub").value(hubWhitelist);
    writer.key("interview").value(interviewWhitelist);
    writer.key("determinationsServer").value(determinationsServerWhitelist);
    writer.endObject();
  }
}
