/*
 * Builds an HTTP GET for a single connection by name on the 12.2.16 connections endpoint, asking
 * for a gzip-encoded reply. The caller sets location and connection name before createRequest. The
 * resulting response is the kind of body RESTClientConnectionData parses.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

/**
 * @hidden
 */
public final class RESTClientGetConnection implements RESTClientRequest {
  
  /**
   * {0} receives the connection name when createRESTUrl builds the final URL.
   */
  private static final String REST_PATH = "/12.2.16/connections/{0}";
  
  private String location;
  
  private String connectionName;
  
  public void setLocation(String location) {
    this.location = location;
  }
  
  public void setConnectionName(String connectionName) {
    // Rejects null immediately with NullPointerException, so a null name cannot reach the URL
    // template through this setter.
    this.connectionName = Objects.requireNonNull(connectionName);
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      // Declares that the client accepts gzip, which lets the server compress the JSON body.
      builder.withHeader("Accept-Encoding", "gzip");
      
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, connectionName));
    }
    catch (IOException e) {
      // The IOException from URL building is rethrown unchecked as RESTClientException.
      throw new RESTClientException(e);
    }
  }
}
