package com.oracle.determinations.hub.restclient;

import com.oracle.determinations.util.http.HttpResponse;

/**
 * Interface for parsing responses of REST requests
 */
public interface RESTClientResponse {

    /**
     * Called while the response is open. It is closed when this returns.
     */
    void parseResponse(HttpResponse response);
}
