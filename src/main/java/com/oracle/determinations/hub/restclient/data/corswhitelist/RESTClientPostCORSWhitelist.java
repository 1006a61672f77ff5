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
 * REST API wrapper for posting a {@code CORS Whitelist}.
 */
public final class RESTClientPostCORSWhitelist implements RESTClientRequest {

  /**
   * GET, PATCH and PUT use the same path, and only the HTTP method tells them apart.
   */
  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;

  /**
   * The setters reject null, but fromCORSWhitelistData can still store null here.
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
    // The getters return their fields directly, so these lists are shared with data. A key absent
    // from that response, or an error response, leaves a null that createRequest later rejects.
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
    // All three lists are required. They are checked in this order, so the error names the first
    // one missing.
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
      // Closing the writer before toByteBuffer means the body holds the complete JSON.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildCORSWhitelistJSON(writer);
      }
      ByteBuffer jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (Exception e) {
      // Any exception while building the body or URL is rethrown as RESTClientException. The
      // validation exceptions above escape unwrapped.
      throw new RESTClientException(e);
    }
  }

  /**
   * @param writer {@link JSONWriter}
   * @throws JSONException if the JSON cannot be written
   */
  private void buildCORSWhitelistJSON(JSONWriter writer) throws JSONException {
    // All three keys are always written, in this fixed order. Empty lists are sent as [].
    writer.object();
    writer.key("hub").value(hubWhitelist);
    writer.key("interview").value(interviewWhitelist);
    writer.key("determinationsServer").value(determinationsServerWhitelist);
    writer.endObject();
  }
}
