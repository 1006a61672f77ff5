/*
 * Builds an HTTP GET for the whole connections collection on the 12.2.16 endpoint, with gzip
 * accepted. Only the base location has to be set before createRequest.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * @hidden
 */
public final class RESTClientGetConnections implements RESTClientRequest {
  
  /**
   * Has no placeholder, so createRESTUrl is called without a name argument.
   */
  private static final String REST_PATH = "/12.2.16/connections";
  
  private String location;
  
  public void setLocation(String location) {
    this.location = location;
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      
      // The location set by setLocation is joined with the fixed collection path.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    }
    catch (IOException e) {
      // URL construction failures surface as the unchecked RESTClientException.
      throw new RESTClientException(e);
    }
  }
}
