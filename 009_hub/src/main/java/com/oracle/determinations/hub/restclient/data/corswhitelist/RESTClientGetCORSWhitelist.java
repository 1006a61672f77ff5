/*
 * Builds a GET request with no body for the CORS whitelists at REST_PATH under the location passed
 * to setLocation, which should be set before createRequest runs.
 */
package com.oracle.determinations.hub.restclient.data.corswhitelist;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

public final class RESTClientGetCORSWhitelist implements RESTClientRequest
{
  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;

  public RESTClientGetCORSWhitelist()
  {
  }

  public void setLocation( final String location )
  {
    this.location = location;
  }

  @Override
  public void createRequest( final HttpClientRequestBuilder builder )
  {
    try
    {
      builder.withMethod( HttpMethod.GET );
      // The JSON content type is set even though no body is sent.
      builder.withContentType( HttpContentType.JSON );
      builder.withHeader( "Accept-Encoding", "gzip" );
      // The URL joins location and REST_PATH, and an IOException from this block is rethrown as
      // the unchecked RESTClientException.
      builder.withLocation( HttpRESTClient.createRESTUrl( location, REST_PATH ) );
    }
    catch( final IOException e )
    {
      throw new RESTClientException( e );
    }
  }
}
