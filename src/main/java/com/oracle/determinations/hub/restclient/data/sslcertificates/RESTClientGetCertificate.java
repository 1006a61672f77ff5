package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * REST client get SSL certificate request.
 */
public final class RESTClientGetCertificate implements RESTClientRequest
{
    /**
     * The {0} slot takes the name passed to createRESTUrl below, giving the path of a single
     * certificate.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates/{0}";

    private String location;
    private String name;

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
     * Sets the certificate name.
     *
     * @param name the name
     */
    public void setName(
        String name)
    {
        this.name = name;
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
            // Asks for a compressed response body. The content type still names JSON as the format
            // exchanged.
            builder.withHeader("Accept-Encoding", "gzip"); // Enabling gzip for GET request

            // The name goes only into the path. A GET carries no body, so no input is attached.
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
        }
        catch(IOException ioe)
        {
            // createRequest declares no checked exceptions, so an IOException from building the
            // URL is rethrown unchecked.
            throw new RESTClientException(ioe);
        }
    }
}
