/*
 * Describes a request that deletes one named client certificate. The caller sets the base location
 * and the name. The REST client then calls createRequest to fill in the HTTP method, the content
 * type and the URL, with the name passed for the path's {0} placeholder.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

public final class RESTClientDeleteClientCertificate
    implements RESTClientRequest
{
    private final static String REST_PATH = "/12.2.13/clientCertificates/{0}";

    //------------------------------------------------------------------------
    // Private Member Data

    private String location;
    private String name;

    //------------------------------------------------------------------------
    // Public Methods

    public void setLocation(
        String location
        )
    {
        this.location = location;
    }

    public void setName(
        String name
        )
    {
        // Rejects null at once with NullPointerException, so a missing name shows up at the call
        // site rather than when the URL is built.
        this.name = Objects.requireNonNull(name);
    }

    //------------------------------------------------------------------------
    // RESTClientRequest Methods

    @Override
    public void createRequest(
        HttpClientRequestBuilder request
        )
    {
        try
        {
            request.withMethod(HttpMethod.DELETE);
            request.withContentType(HttpContentType.JSON);
            // No body is attached; only the URL identifies which certificate to remove.
            request.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH,name));

        }
        catch (IOException e)
        {
            // IOException raised while building the request is rewrapped as the unchecked
            // RESTClientException.
            throw new RESTClientException(e);
        }
    }
}
