/*
 * Builds the GET request that fetches the logs of one named deployment under the given location.
 * It sets the JSON content type and accepts gzip encoding. The location and name must be set
 * before createRequest, which reads them when it runs.
 */
package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

/**
 *  HTTP REST client request for get <i>Deployment Logs</i> REST operation.
 *
 */
public final
class RESTClientGetDeploymentLogs
  implements RESTClientRequest
{
  // ==
  // == Private Constants
  // ==

  private static final String
    REST_PATH = "/12.2.8/deployments/{0}/logs";


  // ==
  // == Private Instance Data Members
  // ==

  private String location
                ;
  private String deploymentName
                ;


  // ==
  // == Public Methods
  // ==

  public void setLocation(final String location)
  {
    this.location = location;
  }

  public void setDeploymentName(final String deploymentName)
  {
    // A null name is rejected here with NullPointerException.
    this.deploymentName = Objects.requireNonNull(deploymentName);
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON);
      requestBuilder.withHeader("Accept-Encoding", "gzip");
      // The one-element array supplies the value for the path's {0} placeholder. No query
      // parameters are added.
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH,
                                    new String[]{deploymentName}
                                  )
      );
    }
    catch(final IOException e)
    {
      // The checked IOException is rethrown as the unchecked RESTClientException.
      throw new RESTClientException(e);
    }

    return;
  }
}
