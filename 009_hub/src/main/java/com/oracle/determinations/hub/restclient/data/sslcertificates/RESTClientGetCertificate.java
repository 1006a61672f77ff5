package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;

/**
 * The REST Client operation for retrieving information for a named SSL
 * certificate.
 *
 */
public final class RESTClientGetCertificate implements RESTClientRequest {

    /**
     * {0} takes the certificate name. The delete and patch requests use this same path with a
     * different method.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates/{0}";

    private String location;
    private String name;

    public RESTClientGetCertificate() { /* Empty */ }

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

    /**
     * Set the SSL certificate name.
     *
     * @param name                 the SSL certificate name to retrieve
     */
    public void setName(
            final String name
    ){
        // Unlike the other certificate requests, null is accepted here, and nothing is checked
        // before the URL is built.
        this.name = name;
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        try{
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            // Asks the server for a gzip-compressed reply.
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH, this.name));
        } catch(final IOException e){
            throw new RESTClientException(e);
        }
    }

}
