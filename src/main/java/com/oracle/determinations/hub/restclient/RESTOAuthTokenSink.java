package com.oracle.determinations.hub.restclient;

/**
 * Interface for classes that want to configure the OAuth token
 */
public interface RESTOAuthTokenSink {

    /**
     * Set the OAuth token to be used in REST requests to the server
     * @param token the OAuth token
     */
    void setAuthenticationToken(String token);
}
