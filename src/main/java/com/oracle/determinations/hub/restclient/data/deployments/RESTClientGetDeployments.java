/*
 * Builds the GET request that lists the deployments at the given location, setting the JSON
 * content type and accepting gzip encoding. Only the location is needed, and it must be set before
 * createRequest reads it.
 */
package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 *  HTTP REST client request for get <i>Deployments</i> REST operation.
 *
 */
public final
class RESTClientGetDeployments
  implements RESTClientRequest
{
  // ==
  // == Private Constants
  // ==

  private static final String
    REST_PATH = "/12.2.8/deployments";


  // ==
  // == Private Instance Data Members
  // ==

  private String location;


  // ==
  // == Public Methods
  // ==

  public void setLocation(final String location)
  {
    // No null check is made here, unlike the name setters of the other deployment requests.
    this.location = location;
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON);
      requestBuilder.withHeader("Accept-Encoding", "gzip");
      // The path template has no placeholders, so an empty array is passed for its values.
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[0]));
    }
    catch(final IOException e)
    {
      // The checked IOException is rethrown as the unchecked RESTClientException.
      throw new RESTClientException(e);
    }

    return;
  }
}
