package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;
import java.util.Objects;

/**
 * The REST Client operation to delete a SSL certificate from the repository
 */
public final class RESTClientDeleteCertificate implements RESTClientRequest {

    /**
     * {0} takes the certificate name. The get and patch requests use the same path, and only the
     * method differs.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates/{0}";

    private String    location;
    private String    name;

    public RESTClientDeleteCertificate() { /* Empty */ }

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
     * Set the name of the SSL certificate to be removed.
     *
     * @param name                  the certificate name; never null
     */
    public void setName(
            final String name
    ){
        // A null name fails here, when it is set, rather than when the request is built.
        this.name = Objects.requireNonNull(name);
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        try{
            // A DELETE carries no body. The JSON content type is still set, as with the other
            // certificate requests.
            builder.withMethod(HttpMethod.DELETE);
            builder.withContentType(HttpContentType.JSON);
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH, this.name));
        } catch(final IOException e){
            throw new RESTClientException(e);
        }
    }

}
