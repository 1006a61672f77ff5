/*
 * Builds the GET request for a deployment version's snapshot in zip form. It uses the same path as
 * the JSON snapshot request, but with the JSON_ZIP content type and no gzip Accept-Encoding
 * header. Optional ETags make it a conditional request through If-Match and If-None-Match. All
 * setters must run before createRequest, which reads the fields when it is called.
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
 *  HTTP REST client request for get <i>Deployment Version Snapshot (Zip)
 *  </i> REST operation.
 *
 */
public final
class RESTClientGetDeploymentVersionSnapshotZip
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
  /**
   * Both stay null unless set, and a null value leaves its header out of the request.
   */
  private String matchETag
                ,noneMatchETag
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

  public void setMatchETag(final String eTag)
  {
    // Bare tags are wrapped in double quotes, as HTTP ETag headers expect, so abc becomes "abc".
    // The wildcard * and any value that already holds a quote, such as "abc" or W/"abc", are kept
    // as given. A null eTag throws NullPointerException at indexOf.
    this.matchETag = ((!"*".equals(eTag)) && (eTag.indexOf('"') < 0))
      ?
      '"' + eTag + '"'
      :
      eTag
      ;
  }

  public void setNoneMatchETag(final String eTag)
  {
    // Same quoting rule as setMatchETag; only the target header differs.
    this.noneMatchETag = ((!"*".equals(eTag)) && (eTag.indexOf('"') < 0))
      ?
      '"' + eTag + '"'
      :
      eTag
      ;
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON_ZIP);
      if(this.matchETag != null)
      {
        requestBuilder.withHeader("If-Match", this.matchETag);
      }
      if(this.noneMatchETag != null)
      {
        requestBuilder.withHeader("If-None-Match", this.noneMatchETag);
      }
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH,
                                    new String[]{deploymentName, versionId}
                                  )
      );
    }
    catch(final IOException e)
    {
      throw new RESTClientException(e);
    }

    return;
  }
}
