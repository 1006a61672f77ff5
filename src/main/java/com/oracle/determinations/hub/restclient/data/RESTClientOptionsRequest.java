package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpMethod;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 *  Generates an OPTIONS request for some REST path.
 */
public final class RESTClientOptionsRequest implements RESTClientRequest {

    /**
     * LinkedHashMap sends headers in the order they were first added; adding the same name again
     * replaces its value but keeps its original position.
     */
    private final Map<String,String> requestHeaders = new LinkedHashMap<>();

    private String location;

    /**
     *  Prepares for using a param: 'location' value.
     *
     *  @param  location    the REST location
     */
    public void setLocation(String location) {
        this.location = Objects.requireNonNull(location);
    }

    /**
     *  Prepares for using a header: 'requestHeader' value.
     *
     *  @param  requestHeader   the request header name
     *  @param  headerValue     the header value
     */
    public void addHeader(String requestHeader, String headerValue) {
        this.requestHeaders.put(Objects.requireNonNull(requestHeader), Objects.requireNonNull(headerValue));
    }

    /**
     *  Prepares for all request headers from the supplied map.
     *
     *  @param  requestHeaders  the headers map
     */
    public void addAllHeaders(Map<String,String> requestHeaders) {
        // Entries are copied as given, with no null checks on names or values; names already
        // present take the new values.
        this.requestHeaders.putAll(requestHeaders);
    }

    /** {@inheritDoc} */
    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        // The location is checked before the builder is touched, so a missing location leaves the
        // builder unchanged.
        if (this.location == null) {
            throw new RESTClientValidationException("OPTIONS request must include a location", "Location");
        }

        try {
            builder.withMethod(HttpMethod.OPTIONS);
            builder.withLocation(this.location);

            for (Map.Entry<String,String> header: this.requestHeaders.entrySet()) {
                builder.withHeader(header.getKey(), header.getValue());
            }
        } catch (IOException e) {
            // Wrapped as an unchecked exception so createRequest keeps the interface's signature.
            throw new RESTClientException(e);
        }
    }
}
