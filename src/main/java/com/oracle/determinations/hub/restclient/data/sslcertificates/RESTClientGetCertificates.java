/*
 * Builds an HTTP GET request for the whole collection of SSL certificates on a REST server. The
 * caller sets the location, then createRequest sets the method, the JSON content type and a gzip
 * Accept-Encoding header on the given builder, and points it at the collection path. No name or
 * body is involved, and an IOException from URL creation becomes a RESTClientException.
 */
package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * REST client get SSL certificates request.
 */
public final class RESTClientGetCertificates implements RESTClientRequest
{
    /**
     * This path has no placeholder, so createRESTUrl is called with only the location and this
     * path.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates";

    private String location;

    /**
     * Sets the server location.
     *
     * @param location the location
     */
    public void setLocation(
        String location)
    {
        this.location = location;
    }

    /**
     * Create request.
     *
     * @param builder  the request builder
     */
    public void createRequest(
        HttpClientRequestBuilder builder)
    {
        try
        {
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip"); // Enabling gzip for GET request

            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        }
        catch(IOException ioe)
        {
            throw new RESTClientException(ioe);
        }
    }
}
