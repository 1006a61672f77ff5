/*
 * Builds an HTTP GET for a single user and accepts a gzip-compressed reply. Its URL comes from the
 * base location, a path template holding a {0} slot and the user name.
 */
package com.oracle.determinations.hub.restclient.data.users12_2_10;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetUser implements RESTClientRequest {
    private static final String REST_PATH = "/12.2.10/users/{0}";

    private String location;
    private String userName;
    
    public RESTClientGetUser() {
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    public void setUserName(String userName) {
        // Unlike the delete request, null is accepted here and passed on to URL building as it is.
        this.userName = userName;
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException {
        try {
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            // Tells the server a gzip-compressed body is acceptable.
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, userName));
        } catch (IOException e) {
            throw new RESTClientException(e);
        }
    }
    
}
