/*
 * Builds an HTTP GET for the whole user list, accepting gzip, with the URL made from the base
 * location and a fixed path with no placeholders.
 */
package com.oracle.determinations.hub.restclient.data.users12_2_10;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetUsers implements RESTClientRequest {
    private static final String REST_PATH = "/12.2.10/users";

    private String location;
    
    public RESTClientGetUsers() {
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    @Override
    public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException {
        try {
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            // No user name is added, so the path names the list, not one entry; an IOException
            // from URL building becomes a RESTClientException.
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        } catch (IOException e) {
            throw new RESTClientException(e);
        }
    }
    
}
