/*
 * Builds a DELETE request for one user. Callers set the location and user name first, and
 * createRequest then writes the method, JSON content type and target URL into the given builder.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

public final class RESTClientDeleteUser
  implements RESTClientRequest
{
  private String location;
  private String userName;

  public void setLocation(String location)
  {
    this.location = location;
  }

  public void setUserName(String userName)
  {
    // A null name fails here with NullPointerException, not later when the URL is built.
    this.userName = Objects.requireNonNull(userName);
  }

  public void createRequest(final HttpClientRequestBuilder builder)
  {
    try {
      builder.withMethod(HttpMethod.DELETE);
      builder.withContentType(HttpContentType.JSON);
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, userName));
    }
    catch(final IOException e) {
      // RESTClientException must be unchecked, since createRequest declares no throws. IO failures
      // from the builder or from URL creation therefore reach the caller without a catch.
      throw new RESTClientException(e);
    }
  }

  private static final String REST_PATH = "/12.2.6/users/{0}";
}
