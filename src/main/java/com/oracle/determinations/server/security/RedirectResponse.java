/*
 * Authentication response carrying one URL string, stored by the constructor and returned by
 * getUrl.
 */
package com.oracle.determinations.server.security;

public class RedirectResponse implements HTTPAuthenticationResponse {
    String url;

    public RedirectResponse(String response) {
        this.url = response;
    }

    public String getUrl() {
        return url;
    }
}
