package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

/**
 * DELETE request for one named connection under the 12.2.17 connections resource.
 */
public final class RESTClientDeleteConnection
    implements RESTClientRequest
{
    /**
     * {0} is filled with the connection name passed to createRESTUrl.
     */
    private static final String REST_PATH = "/12.2.17/connections/{0}";

    private String location;
    private String connectionName;

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setConnectionName(String connectionName)
    {
        // A null name fails here, before any URL is built. location is not checked.
        this.connectionName = Objects.requireNonNull(connectionName);
    }

    @Override
    public void createRequest(HttpClientRequestBuilder requestBuilder)
    {
        try
        {
            requestBuilder.withMethod(HttpMethod.DELETE);
            requestBuilder.withContentType(HttpContentType.JSON);
            requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[]{connectionName}));
        }
        catch (IOException ioe)
        {
            // Failures while building the URL reach callers as the unchecked RESTClientException.
            throw new RESTClientException(ioe);
        }
    }
}
