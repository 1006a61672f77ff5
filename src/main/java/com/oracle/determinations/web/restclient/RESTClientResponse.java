/*
 * Reads an HttpResponse into the implementing object; HttpRESTClient.send calls it while the
 * response is still open.
 */
package com.oracle.determinations.web.restclient;

import com.oracle.determinations.util.http.HttpResponse;

public interface RESTClientResponse {
    void parseResponse(HttpResponse response) throws RESTClientException;
}
