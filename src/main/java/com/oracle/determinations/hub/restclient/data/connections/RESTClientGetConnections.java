/*
 * Builds the HTTP GET request that lists all connections at the collection path under the base
 * location. No connection name is involved, so setLocation is the only setter needed before
 * createRequest.
 */
package com.oracle.determinations.hub.restclient.data.connections;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetConnections
    implements RESTClientRequest
{
  private static final String REST_PATH =
      "/12.2.12/connections";

  private String location;

  public RESTClientGetConnections ()
  {
  }

  public void setLocation (String location)
  {
    this.location = location;
  }

  @Override
  public void createRequest (HttpClientRequestBuilder builder)
  {
    try
    {
      builder.withMethod (HttpMethod.GET);
      builder.withContentType (HttpContentType.JSON);
      builder.withHeader ("Accept-Encoding", "gzip");
      // No arguments follow REST_PATH because this path has no placeholder to fill.
      builder.withLocation (HttpRESTClient.createRESTUrl (location, REST_PATH));
    }
    catch (IOException e)
    {
      throw new RESTClientException (e);
    }
  }
}
