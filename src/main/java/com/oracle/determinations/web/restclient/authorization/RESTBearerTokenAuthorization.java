/*
 * Wraps a bearer token: asToken and toString return the stored value unchanged, and asHttpHeader
 * yields Bearer, a space and the token, so token abc becomes Bearer abc.
 */
package com.oracle.determinations.web.restclient.authorization;

import com.oracle.determinations.web.restclient.RESTClientAuthorization;

import java.text.MessageFormat;

public class RESTBearerTokenAuthorization implements RESTClientAuthorization {
    private static final String TEMPLATE = "Bearer {0}";

    private final String tokenValue;

    public RESTBearerTokenAuthorization(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    @Override
    public String asToken() {
        return tokenValue;
    }

    @Override
    public String asHttpHeader() {
        return MessageFormat.format(TEMPLATE, tokenValue);
    }

    @Override
    public String toString() {
        return asToken();
    }
}
