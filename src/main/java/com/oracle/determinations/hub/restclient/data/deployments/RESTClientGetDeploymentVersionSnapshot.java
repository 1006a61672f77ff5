/*
 * Builds the GET request for the snapshot of one deployment version, setting the JSON content type
 * and accepting gzip encoding. It uses the same path as the zip request and differs only in
 * content type and headers. RESTClientDeploymentVersionSnapshotData parses this kind of JSON
 * reply, reading the data from a base64 key.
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
 *  HTTP REST client request for get <i>Deployment Version Snapshot</i> REST
 *  operation.
 *
 */
public final
class RESTClientGetDeploymentVersionSnapshot
  implements RESTClientRequest
{
  // ==
  // == Private Constants
  // ==

  private static final String
    REST_PATH = "/12.2.8/deployments/{0}/versions/{1}/snapshot";


  // ==
  // == Private Instance Data Members
  // ==

  private String location
                ,deploymentName
                ,versionId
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
    this.versionId = Objects.requireNonNull(versionId);
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON);
      requestBuilder.withHeader("Accept-Encoding", "gzip");
      // The deployment name fills {0} and the version id fills {1}. No query parameters or
      // conditional headers are added.
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH,
                                    new String[]{deploymentName, versionId}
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
