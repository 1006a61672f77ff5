package com.oracle.determinations.hub.restclient;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;

/**
 * Interface for REST request creation
 */
public interface RESTClientRequest {

    /**
     * Receives a builder that already carries the client's proxy, token and user agent.
     */
    void createRequest(HttpClientRequestBuilder request);
}
