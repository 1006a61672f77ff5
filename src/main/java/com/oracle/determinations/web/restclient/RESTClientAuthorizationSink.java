/*
 * Receives the authorization that a client then attaches to the requests it sends.
 */
package com.oracle.determinations.web.restclient;

public interface RESTClientAuthorizationSink {
    void setAuthorization(RESTClientAuthorization authorization);
}
