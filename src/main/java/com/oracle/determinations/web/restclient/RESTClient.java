/*
 * Sends one request and passes the reply to the given response object; HttpRESTClient implements
 * it.
 */
package com.oracle.determinations.web.restclient;

import java.io.IOException;

public interface RESTClient {
    void send(RESTClientRequest request, RESTClientResponse response) throws IOException, RESTClientException;
}
