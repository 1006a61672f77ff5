/*
 * Builds the GET request for one deployment, addressed by name under the given location, and can
 * ask the server to expand its versions, their snapshots and its logs. The caller sets the
 * location, name and expand flags first. createRequest reads them all when it runs, so the setters
 * may come in any order but must all come before it. The expand flags are folded into a single
 * comma-separated expand query parameter.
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
 *  HTTP REST client request for get <i>Deployment</i> REST operation.
 *
 */
public final
class RESTClientGetDeployment
  implements RESTClientRequest
{
  // ==
  // == Private Constants
  // ==

  private static final String
    REST_PATH = "/12.2.8/deployments/{0}";


  // ==
  // == Private Instance Data Members
  // ==

  private String  location
                  ;
  private String  deploymentName
                  ;
  private boolean expandVersions
                 ,expandSnapshot
                 ,expandLogs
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
    // A null name is rejected here with NullPointerException; the location setter makes no such
    // check.
    this.deploymentName = Objects.requireNonNull(deploymentName);
  }

  public void setExpandVersions(final boolean doExpand)
  {
    this.expandVersions = doExpand;
  }

  public void setExpandSnapshot(final boolean doExpand)
  {
    this.expandSnapshot = doExpand;
  }

  public void setExpandLogs(final boolean doExpand)
  {
    this.expandLogs = doExpand;
  }

  public void setExpandAll()
  {
    this.expandVersions =
    this.expandSnapshot =
    this.expandLogs = true;

    return;
  }

  public void createRequest(final HttpClientRequestBuilder requestBuilder)
  {
    try
    {
      requestBuilder.withMethod(HttpMethod.GET);
      requestBuilder.withContentType(HttpContentType.JSON);
      requestBuilder.withHeader("Accept-Encoding", "gzip");
      requestBuilder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH,
                                    new String[]{deploymentName}
                                  )
      );

      // expandSnapshot adds nothing on its own, because the snapshot is only asked for inside
      // versions. Examples: versions and logs give "versions,logs", all three give
      // "versions,snapshot,logs", logs alone gives "logs", and snapshot alone adds no parameter.
      if(expandVersions || expandLogs)
      {
        final StringBuilder expands = new StringBuilder();

        if(expandVersions)
        {
          expands.append("versions");

          if(expandSnapshot)
          {
            expands.append(",snapshot");
          }
        }

        if(expandLogs)
        {
          // A comma is needed only when "versions" text is already in the buffer.
          if(expandVersions)
          {
            expands.append(',');
          }

          expands.append("logs");
        }

        requestBuilder.withQueryParameter("expand", expands.toString());
      }
    }
    catch(final IOException e)
    {
      // The checked IOException is wrapped in the unchecked RESTClientException, so callers of
      // createRequest need not declare it.
      throw new RESTClientException(e);
    }

    return;
  }
}
