/*
 * Builds the HTTP GET request for a single named connection, using the same path shape as the
 * delete request. The setters only store values, so setLocation and setConnectionName must run
 * before createRequest assembles the method, the headers and the URL with the name in the {0}
 * slot.
 */
package com.oracle.determinations.hub.restclient.data.connections;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

public final class RESTClientGetConnection
    implements RESTClientRequest
{
  private static final String REST_PATH =
      "/12.2.12/connections/{0}";

  private String location;
  private String connectionName;

  public RESTClientGetConnection ()
  {
  }

  public void setLocation (String location)
  {
    this.location = location;
  }

  public void setConnectionName (String connectionName)
  {
    // Fails fast with NullPointerException, so a missing name never reaches createRESTUrl.
    this.connectionName = Objects.requireNonNull (connectionName);
  }

  @Override
  public void createRequest (HttpClientRequestBuilder builder)
  {
    try
    {
      builder.withMethod (HttpMethod.GET);
      builder.withContentType (HttpContentType.JSON);
      // Tells the server that a gzip-compressed response body is acceptable.
      builder.withHeader ("Accept-Encoding", "gzip");
      builder.withLocation (HttpRESTClient.createRESTUrl (location, REST_PATH,
                                                          connectionName));
    }
    catch (IOException e)
    {
      // Any IOException from URL building surfaces as RESTClientException.
      throw new RESTClientException (e);
    }
  }
}
