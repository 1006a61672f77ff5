/*
 * Builds an HTTP DELETE for one user, addressed by a path whose {0} slot is given the user name
 * when the URL is made.
 */
package com.oracle.determinations.hub.restclient.data.users12_2_10;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

public final class RESTClientDeleteUser implements RESTClientRequest {
    private static final String REST_PATH = "/12.2.10/users/{0}";

    private String location;
    private String userName;
    
    public RESTClientDeleteUser() {
    }

    public void setLocation(String location) {
        this.location = location;
    }
    
    public void setUserName(String userName) {
        // A null name is refused at once, not when the request is built.
        this.userName = Objects.requireNonNull(userName);
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        try {
            builder.withMethod(HttpMethod.DELETE);
            builder.withContentType(HttpContentType.JSON);
            // location is the server base and is not checked here; a failure building the URL
            // arrives as IOException and is rewrapped below.
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, userName));
        } catch (IOException e) {
            throw new RESTClientException(e);
        }
    }
    
}
