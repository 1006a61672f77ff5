package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * GET request listing all connections under the 12.2.17 connections resource.
 */
public final class RESTClientGetConnections
    implements RESTClientRequest
{
    private static final String REST_PATH = "/12.2.17/connections";

    private String location;

    public void setLocation(String location)
    {
        this.location = location;
    }

    @Override
    public void createRequest(HttpClientRequestBuilder requestBuilder)
    {
        try
        {
            requestBuilder.withMethod(HttpMethod.GET);
            requestBuilder.withContentType(HttpContentType.JSON);
            requestBuilder.withHeader("Accept-Encoding", "gzip");
            // The path has no {0} placeholder, so an empty argument array is passed.
            requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[0]));
        }
        catch (IOException ioe)
        {
            // Failures while building the URL surface as the unchecked RESTClientException.
            throw new RESTClientException(ioe);
        }
    }
}
