package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.web.restclient.HttpRESTClient;

/**
 * Builds a REST Client based on HTTP.
 */
public class IntegrationRESTClientFactory {

    /**
     * Creates a new REST client using an HTTP protocol.
     * @return a REST client
     */
    public HttpRESTClient buildRESTClient() {
        // Each call returns a new client; nothing is shared or cached between calls.
        return new HttpRESTClient();
    }
}
