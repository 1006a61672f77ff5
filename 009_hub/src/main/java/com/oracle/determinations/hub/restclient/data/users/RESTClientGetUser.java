/*
 * Builds a GET request for a single Hub user by name and asks for a gzip-encoded response.
 * createRequest uses the location and userName last stored by the setters.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

public final class RESTClientGetUser implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.6/users/{0}";
  
  private String location;
  private String userName;
  
  public void setLocation(String location) {
    this.location = location;
  }
  
  public void setUserName(String userName) {
    // Unlike the delete request, null is accepted here and passed on unchanged to the URL builder.
    this.userName = userName;
  }
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      // Accept-Encoding gzip lets the server compress the response body.
      builder.withHeader("Accept-Encoding", "gzip");
      // userName fills the {0} slot of REST_PATH. An IOException from URL creation is wrapped in
      // RESTClientException.
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, userName));
    } catch (IOException ex) {
      throw new RESTClientException(ex);
    }
  }

}
