/*
 * Fills in an HttpClientRequestBuilder; HttpRESTClient.send calls it after applying the proxy,
 * authorization and user agent.
 */
package com.oracle.determinations.web.restclient;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;

public interface RESTClientRequest {
    void createRequest(HttpClientRequestBuilder builder) throws RESTClientException;
}
