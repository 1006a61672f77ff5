package com.oracle.determinations.hub.restclient.data.about;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

/**
 * Implementation of a {@linkplain RESTClientRequest} that gets information
 * about the server. If the client application has access to this service, then
 * it can determine the version of the web service to use to call other services.
 * <p>
 * Use {@linkplain com.oracle.determinations.hub.restclient.data.about.RESTClientAboutData}
 * to parse the data in the response.
 */
public final class RESTClientGetAbout implements RESTClientRequest {

    /**
     * The REST path of the about resource.
     */
    private static final String REST_PATH = "/12.2.8/about";

    /**
     * The base location is combined with REST_PATH; it must be set before createRequest.
     */
    private String location;

    public void setLocation(final String location) {
        this.location = location;
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // The path is fixed and does not follow WebDataServiceVersion. The request asks for JSON
        // and allows a gzip-compressed response.
        try {
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            //Accepts a gzip-compressed response from the server.
            builder.withHeader("Accept-Encoding", "gzip");

            builder.withLocation(
                HttpRESTClient.createRESTUrl(
                this.location,
                RESTClientGetAbout.REST_PATH));
        }
        catch(IOException ioe) {
            // The I/O failure from building the URL is rethrown unchecked, since createRequest
            // declares no checked exceptions.
            throw new RESTClientException(ioe);
        }
    }
}
