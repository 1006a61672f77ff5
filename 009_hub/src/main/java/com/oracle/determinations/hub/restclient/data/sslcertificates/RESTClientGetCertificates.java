/*
 * Builds a GET request for the whole sslcertificates collection on the server given by
 * setLocation. createRequest fills the caller's builder with the method, JSON content type, a gzip
 * Accept-Encoding header and the collection URL.
 */
package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

/**
 * The REST Client operation for retrieve information on SSL certificates on the
 * server.
 *
 */
public final class RESTClientGetCertificates implements RESTClientRequest {

    private static final String REST_PATH = "/12.2.12/sslcertificates";

    private String location;

    public RESTClientGetCertificates() { /* Empty */ }

    /**
     * Set the deployment server url
     *
     * @param location deployment server url
     */
    public void setLocation(
            final String location
    ){
        this.location = location;
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        try{
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            // No path arguments are passed, because this path has no {0} placeholder to fill. An
            // IOException from building the URL is rethrown as RESTClientException.
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch(final IOException e){
            throw new RESTClientException(e);
        }
    }

}
