/*
 * Describes a request that lists the client certificates held by the REST service. Only the base
 * location is needed. createRequest sets a GET with a JSON content type and a gzip Accept-Encoding
 * header against the collection path, which has no placeholder to fill.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetClientCertificates
    implements RESTClientRequest
{
    private final static String REST_PATH = "/12.2.13/clientCertificates";

    //------------------------------------------------------------------------
    // Private Member Data

    private String location;

    //------------------------------------------------------------------------
    // Public Methods

    public void setLocation(
        String location
        )
    {
        this.location = location;
    }

    //------------------------------------------------------------------------
    // RESTClientRequest Methods

    @Override
    public void createRequest(
        HttpClientRequestBuilder requestBuilder
        )
    {
        try
        {
            requestBuilder.withMethod       (HttpMethod.GET);
            requestBuilder.withContentType  (HttpContentType.JSON);
            requestBuilder.withHeader       ("Accept-Encoding", "gzip");
            // No name argument is passed, since this path has no {0} to fill.
            requestBuilder.withLocation     (HttpRESTClient.createRESTUrl(location, REST_PATH));

        }
        catch (IOException e)
        {
            // IOException raised while building the request is rewrapped as RESTClientException.
            throw new RESTClientException(e);
        }
    }
}
