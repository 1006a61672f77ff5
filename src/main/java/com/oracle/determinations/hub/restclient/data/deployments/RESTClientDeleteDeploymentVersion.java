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
 * Class <CODE>RESTClientDeleteDeploymentVersion</CODE> provides client REST API for deleting the deployment version.
 *
 * @see RESTClientDeploymentVersionData
 */
public final class RESTClientDeleteDeploymentVersion implements RESTClientRequest
{
    /**
     * Placeholders are filled by position: {0} from deploymentName and {1} from versionId, in the
     * order of the array built in createRequest.
     */
    private static final String REST_PATH = "/12.2.8/deployments/{0}/versions/{1}";
    
    private String location;
    private String deploymentName;
    private String versionId;

    /**
     * Sets the REST location.
     *
     * @param location the REST location.
     */
    public void setLocation(String location)
    {
        this.location = location;
    }
    
    /**
     * Sets the decision service deployment name.
     *
     * @param deploymentName the decision service deployment name.
     */
    public void setDeploymentName(String deploymentName)
    {
        this.deploymentName = Objects.requireNonNull(deploymentName);
    }
    
    /**
     * Sets the version identifier.
     *
     * @param versionId the version identifier.
     */
    public void setVersionId(String versionId)
    {
        // A null version identifier fails here with NullPointerException, not later when the URL
        // is built.
        this.versionId = Objects.requireNonNull(versionId);
    }
    
    
    /**
     * Create the request for deleting a deployment version.
     *
     * @param request an instance of HTTP request builder.
     * @throws RESTClientException any client specific type I/O exceptions.
     */
    public void createRequest(HttpClientRequestBuilder request)
    {
        try
        {
            request.withMethod( HttpMethod.DELETE );
            request.withContentType( HttpContentType.JSON );
            // The array order must match the placeholder indexes. Swapping the two entries would
            // put the version identifier in the deployment segment of the path.
            request.withLocation( HttpRESTClient.createRESTUrl( location, REST_PATH,
                                                                new String[]{ deploymentName, versionId } ) );
        }
        catch(IOException e)
        {
            // An IOException from building the URL is rethrown unchecked, because createRequest
            // declares no checked exceptions.
            throw new RESTClientException( e );
        }
    }
}
