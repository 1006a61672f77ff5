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
 * GET request for one named connection under the 12.2.17 connections resource.
 */
public final class RESTClientGetConnection
    implements RESTClientRequest
{
    private static final String REST_PATH = "/12.2.17/connections/{0}";

    private String location;
    private String connectionName;

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setConnectionName(String connectionName)
    {
        // A null name fails here rather than later, when the URL is built in createRequest.
        this.connectionName = Objects.requireNonNull(connectionName);
    }

    @Override
    public void createRequest(HttpClientRequestBuilder requestBuilder)
    {
        try
        {
            requestBuilder.withMethod(HttpMethod.GET);
            requestBuilder.withContentType(HttpContentType.JSON);
            // Advertises gzip support, so the server may send a compressed body.
            requestBuilder.withHeader("Accept-Encoding", "gzip");
            requestBuilder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, new String[]{connectionName}));
        }
        catch (IOException ioe)
        {
            // Failures while building the URL reach callers as the unchecked RESTClientException.
            throw new RESTClientException(ioe);
        }
    }
}
