/*
 * Supplies credentials both as a bare token and as a complete Authorization header value.
 */
package com.oracle.determinations.web.restclient;

public interface RESTClientAuthorization {
    String asToken();

    String asHttpHeader();
}
