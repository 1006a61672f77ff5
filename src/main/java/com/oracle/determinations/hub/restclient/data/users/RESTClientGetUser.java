/*
 * Builds a GET request for a single user that asks for JSON with gzip accepted. Location and user
 * name must be set before createRequest, which passes the name to createRESTUrl along with a path
 * that holds a {0} slot.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetUser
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
    // Null is accepted here, unlike in the delete request, and goes on to createRESTUrl as it is.
    this.userName = userName;
  }

  public void createRequest(final HttpClientRequestBuilder builder)
    throws RESTClientException
  {
    try {
      builder.withMethod(HttpMethod.GET);
      builder.withContentType(HttpContentType.JSON);
      // Tells the server that it may gzip-compress the reply.
      builder.withHeader("Accept-Encoding","gzip");
      builder.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH,userName));
    }
    catch(final IOException e) {
      throw new RESTClientException(e);
    }
  }

  private static final String REST_PATH = "/12.2.6/users/{0}";
}
