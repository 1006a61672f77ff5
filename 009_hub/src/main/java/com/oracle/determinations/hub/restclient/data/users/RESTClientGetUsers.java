/*
 * Builds a GET request for the whole user list at location. No user name is involved, so the path
 * has no placeholder and createRESTUrl gets only location and REST_PATH.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

public final class RESTClientGetUsers implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.6/users";
  
  private String location;

  public void setLocation(String location) {
    this.location = location;
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      // Only the IOException from URL creation is caught here, and it is rethrown wrapped in
      // RESTClientException.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (IOException ex) {
      throw new RESTClientException(ex);
    }
  }

}
