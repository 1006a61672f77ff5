/*
 * Builds the GET request for one version of a named deployment. The deployment name and version id
 * fill the two path placeholders in that order. An optional flag asks the server to include the
 * version's snapshot. All fields are read when createRequest runs, so the setters must be called
 * first.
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
 *  HTTP REST client request for get <i>Deployment Version</i> REST operation.
 *
 */
public final
class RESTClientGetDeploymentVersion
  implements RESTClientRequest
{
  // ==
  // == Private Constants
  // ==

  private static final String
    REST_PATH = "/12.2.8/deployments/{0}/versions/{1}";


  // ==
  // == Private Instance Data Members
  // ==

  private String  location
                 ,deploymentName
                 ,versionId
                 ;
  private boolean expandSnapshot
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
    this.deploymentName = Objects.requireNonNull(deploymentName);
  }

  public void setVersionId(final String versionId)
  {
    // The version id is kept as a String and rejected only if null; no numeric check is made.
    this.versionId = Objects.requireNonNull(versionId);
  }

  public void setExpandSnapshot(final boolean doExpand)
  {
    this.expandSnapshot = doExpand;
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON);
      requestBuilder.withHeader("Accept-Encoding", "gzip");
      // Array order matters: deploymentName goes to {0} and versionId to {1}, so swapping them
      // would address a different path.
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH,
                                    new String[]{deploymentName, versionId}
                                  )
      );

      // With the flag set the query gains expand=snapshot. RESTClientDeploymentVersionData parses
      // a returned snapshot object only when setParseSnapshot(true) was called or its Factory had
      // EXPAND_SNAPSHOT; otherwise it skips the object.
      if(expandSnapshot)
      {
        requestBuilder.withQueryParameter("expand", "snapshot");
      }
    }
    catch(final IOException e)
    {
      throw new RESTClientException(e);
    }

    return;
  }
}
