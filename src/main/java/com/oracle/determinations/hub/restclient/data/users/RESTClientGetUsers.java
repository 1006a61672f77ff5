/*
 * Builds a GET request for the whole user list at the set location, with JSON content type and
 * gzip accepted. No user name is involved, so only the location needs setting before
 * createRequest.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetUsers
  implements RESTClientRequest
{
  private String location;

  public void setLocation(String location)
  {
    this.location = location;
  }

  public void createRequest(final HttpClientRequestBuilder builder)
    throws RESTClientException
  {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      // Only the location and the fixed path are passed. The single-user request passes a name as
      // well.
      builder.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH));
    }
    catch(final IOException e) {
      throw new RESTClientException(e);
    }
  }

  private static final String REST_PATH = "/12.2.6/users";
}
