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
 * Class <CODE>RESTClientDeleteDeployment</CODE> provides client REST API for deleting the decision service.
 * <PRE>
 * RESTClientDeleteDeployment deleteDeployment = new RESTClientDeleteDeployment();
 * deleteDeployment.setLocation( location );
 * deleteDeployment.setDeploymentName( "Driver Eligibility Service" );
 *
 * RESTClientConnection connection = ... ;
 * RESTClientResponseStatus<RESTClientDeploymentLogData> response =
 *          connection.executeRequest( deleteDeployment );
 *
 * // Check response ...
 * if( response.isSuccessCode() )
 * {
 *      // Decision service has been deleted.
 * }
 * </PRE>
 */
public final class RESTClientDeleteDeployment implements RESTClientRequest
{
    /**
     * The single placeholder {0} is filled from the one-element array built in createRequest, so
     * the deployment name becomes the last path segment.
     */
    private static final String REST_PATH = "/12.2.8/deployments/{0}";
    
    private String location;
    private String deploymentName;
    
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
        // A null name fails here with NullPointerException, at set time rather than when the
        // request is built. The location is stored without any check.
        this.deploymentName = Objects.requireNonNull(deploymentName);
    }
    
    /**
     * Create the request for deleting the decision service.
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
            // Fields are read at build time, so the setters must be called before createRequest.
            // An unset name stays null and is passed as the placeholder value.
            request.withLocation( HttpRESTClient.createRESTUrl( location, REST_PATH, new String[]{ deploymentName } ) );
        }
        catch(IOException e)
        {
            // createRequest declares no checked exceptions, so an IOException from building the
            // URL is rethrown as the unchecked RESTClientException.
            throw new RESTClientException( e );
        }
    }
}
