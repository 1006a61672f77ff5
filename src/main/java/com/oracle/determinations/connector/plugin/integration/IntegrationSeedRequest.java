/*
 * Builds an HTTP GET for the integration seed endpoint. The constructor stores the URL and an
 * optional query map, and createRequest later writes them onto the builder that the REST client
 * supplies, along with a JSON content type and a gzip Accept-Encoding header.
 */
package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Map;

public class IntegrationSeedRequest implements RESTClientRequest
{   
    private final String endpointUrl;
    private final Map<String, String> parameters;
    
    public IntegrationSeedRequest(String endpointUrl, Map<String, String> parameters)
    {
        this.endpointUrl = endpointUrl;
        this.parameters = parameters;
    }
    
    public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException
    {
        try
        {    
            builder.withMethod(HttpMethod.GET);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withLocation(endpointUrl);
            // Add query params if supplied
            if(parameters != null) 
            {
                // Each map entry becomes one query parameter, added in the map's key iteration
                // order; a null map adds none.
                for(String parameter: parameters.keySet())
                {
                    builder.withQueryParameter(parameter, parameters.get(parameter));
                }
            }
            
        }
        catch(IOException ex)
        {
            // An IOException from any builder step is rewrapped with the same message and cause,
            // so callers only handle RESTClientException.
            throw new RESTClientException(ex.getMessage(), ex);
        }
    }
}
