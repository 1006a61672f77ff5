package com.oracle.determinations.hub.restclient.data.about;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

/**
 *  Generates a GET request for the 'about' REST path.
 */
public final class RESTClientGetAbout implements RESTClientRequest {

    // REST version is embedded in the about path
    private static final String REST_PATH = "/12.2.8/about";

    private String location;

    /**
     *  Prepares for using a param: 'location' value.
     *
     *  @param  location    the REST location
     */
    public void setLocation(String location) {
        // Not validated here; the value is passed unchanged to createRESTUrl.
        this.location = location;
    }

    /** {@inheritDoc} */
    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        try {
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            // Tells the server that a gzip-compressed response body is acceptable.
            builder.withHeader("Accept-Encoding", "gzip");
            // The versioned path from REST_PATH is joined to the configured location, so the REST
            // version cannot be changed per request.
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch (IOException e) {
            // Wrapped as an unchecked exception so createRequest keeps the interface's signature.
            throw new RESTClientException(e);
        }
    }
}
