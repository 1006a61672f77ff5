/*
 * Builds a DELETE request for one Hub user. createRequest reads the location and userName stored
 * by the setters and fills the builder's method, JSON content type and URL in one pass.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;
import java.util.Objects;

public final class RESTClientDeleteUser implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.6/users/{0}";
  
  private String location;
  private String userName;
  
  public void setLocation(String location) {
    this.location = location;
  }
  
  public void setUserName(String userName) {
    // Null is rejected here with NullPointerException. If the setter is never called, userName
    // stays null and is passed on as it is.
    this.userName = Objects.requireNonNull(userName);
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    try {
      builder.withMethod(HttpMethod.DELETE);
      builder.withContentType(HttpContentType.JSON);
      // userName is passed as the argument for the {0} slot in REST_PATH. An IOException from
      // building the URL is rethrown as RESTClientException.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, userName));
    } catch (IOException ex) {
      throw new RESTClientException(ex);
    }
  }  
}
