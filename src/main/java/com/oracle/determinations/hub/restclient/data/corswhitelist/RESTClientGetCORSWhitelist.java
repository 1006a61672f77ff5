package com.oracle.determinations.hub.restclient.data.corswhitelist;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * REST API wrapper for getting the {@code CORS Whitelist}.
 */
public final class RESTClientGetCORSWhitelist implements RESTClientRequest {

  /**
   * Appended to the base location from setLocation, and the version segment is fixed here.
   */
  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;

  /**
   * A base URL for the REST call
   *
   * @param location The base URL
   */
  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * call to create the REST request
   *
   * @param builder {@link HttpClientRequestBuilder}
   */
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      // Asks the server for a gzip-compressed response body.
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (IOException e) {
      // A failure building the URL is rethrown unchecked.
      throw new RESTClientException(e);
    }
  }
}
