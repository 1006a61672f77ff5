/*
 * Describes a request that fetches one named client certificate. The caller sets the base location
 * and the name. createRequest then fills the builder with a GET, a JSON content type, a gzip
 * Accept-Encoding header and the URL, with the name passed for the {0} placeholder.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;

public final class RESTClientGetClientCertificate
    implements RESTClientRequest
{
    private final static String REST_PATH = "/12.2.13/clientCertificates/{0}";

    //------------------------------------------------------------------------
    // Private Member Data

    private String location;
    private String name;

    //------------------------------------------------------------------------
    // Public Methods

    public void setLocation(
        String location
        )
    {
        this.location = location;
    }

    public void setName(
        String name
        )
    {
        // Stores the value unchecked, so a null name reaches createRESTUrl as it is.
        this.name = name;
    }

    //------------------------------------------------------------------------
    // RESTClientRequest Methods

    @Override
    public void createRequest(
        HttpClientRequestBuilder requestBuilder
        )
    {
        try
        {
            requestBuilder.withMethod       (HttpMethod.GET);
            requestBuilder.withContentType  (HttpContentType.JSON);
            // Asks the server for a gzip-compressed response; the request itself carries no body.
            requestBuilder.withHeader       ("Accept-Encoding", "gzip");
            requestBuilder.withLocation     (HttpRESTClient.createRESTUrl(location,REST_PATH,name));

        }
        catch (IOException e)
        {
            // Any IOException raised while building the request is rewrapped as
            // RESTClientException, so callers see one unchecked exception type.
            throw new RESTClientException(e);
        }
    }
}
