/*
 * Builds the HTTP DELETE request that removes one named connection. The setters only store values;
 * createRequest then sets the method and the JSON content type, and puts the name into the
 * connection path under the base location. Both setters must therefore run before createRequest.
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

public final class RESTClientDeleteConnection
    implements RESTClientRequest
{
  /**
   * createRESTUrl fills the {0} slot with connectionName.
   */
  private static final String REST_PATH =
      "/12.2.12/connections/{0}";

  private String location;
  private String connectionName;

  public RESTClientDeleteConnection ()
  {
  }

  public void setLocation (String location)
  {
    this.location = location;
  }

  public void setConnectionName (String connectionName)
  {
    // Rejects null immediately with NullPointerException instead of letting it reach URL building.
    this.connectionName = Objects.requireNonNull (connectionName);
  }

  @Override
  public void createRequest (HttpClientRequestBuilder builder)
  {
    try
    {
      builder.withMethod (HttpMethod.DELETE);
      builder.withContentType (HttpContentType.JSON);
      builder.withLocation (HttpRESTClient.createRESTUrl (location, REST_PATH,
                                                          connectionName));
    }
    catch (IOException e)
    {
      // URL-building failures are rethrown as RESTClientException.
      throw new RESTClientException (e);
    }
  }
}
