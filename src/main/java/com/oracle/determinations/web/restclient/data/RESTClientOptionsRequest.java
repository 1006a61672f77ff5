package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A plain OPTIONS request carrying caller-supplied headers, with no body or content type.
 */
public final class RESTClientOptionsRequest implements RESTClientRequest {

    /**
     * Keyed by header name, so adding a name again replaces its value. Insertion order is the
     * order headers are sent in.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();

    private String location;

    public RESTClientOptionsRequest() {
    }

    /**
     * Set the REST Service (Relative) Location to request the {@code OPTIONS} for.
     *
     * @param location The REST Service Relative Location.
     *
     * @throws NullPointerException If the provided location is {@code null}.
     */
    public void setLocation(final String location) {
        this.location = Objects.requireNonNull(location);
    }

    /**
     * Add the given header and value to be used in the {@code OPTIONS} request.
     *
     * @param name The name of the header to be added.
     * @param value The value of the header to be added.
     *
     * @throws NullPointerException If the given {@code name} is {@code null} or
     * the given {@code value} is {@code null}.
     */
    public void addHeader(final String name, final String value) {
        this.requestHeaders.put(Objects.requireNonNull(name), Objects.requireNonNull(value));
    }

    /**
     * Add all the given HTTP Headers to be used in the {@code OPTIONS} request.
     *
     * @param requestHeaders A collection of HTTP Headers to be added, must not
     * include {@code null}.
     */
    public void addAllHeaders(final Map<String, String> requestHeaders) {
        // Names already present are overwritten by the values in the given map.
        this.requestHeaders.putAll(requestHeaders);
    }

    @Override
    public void createRequest(final HttpClientRequestBuilder builder) {
        // Location is the only required property, and the exception names it.
        if(this.location == null) {
            throw new RESTClientValidationException("OPTIONS request must include a location",
                    "Location");
        }

        try {
            builder.withMethod(HttpMethod.OPTIONS);
            builder.withLocation(this.location);
            // Headers go to the builder in insertion order.
            for(Map.Entry<String, String> header : this.requestHeaders.entrySet()) {
                builder.withHeader(header.getKey(), header.getValue());
            }
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

}
