/*
 * Builds an HTTP POST with a JSON body for the integration submit endpoint. It mirrors the seed
 * request but also hands the stored payload stream to the builder. The constructor only keeps
 * references, so the URL, query map and stream are used as they stand when createRequest runs.
 */
package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class IntegrationSubmitRequest implements RESTClientRequest
{   
    private final String endpointUrl;
    private final Map<String, String> parameters;
    private final InputStream payload;
    
    public IntegrationSubmitRequest(String endpointUrl, Map<String, String> parameters, InputStream payload)
    {
        this.endpointUrl = endpointUrl;
        this.parameters = parameters;
        this.payload = payload;
    }
    
    public void createRequest(HttpClientRequestBuilder builder) throws RESTClientException
    {
        try
        {    
            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            // The stream is passed on unread, and this class neither reads nor closes it.
            builder.withInput(payload);
            builder.withLocation(endpointUrl);
            // Add query params if supplied
            if(parameters != null) 
            {
                // A null map skips this loop; otherwise each key is added once with its mapped
                // value.
                for(String parameter: parameters.keySet())
                {
                    builder.withQueryParameter(parameter, parameters.get(parameter));
                }
            }
           
           
        }
        catch(IOException ex)
        {
            // The original message and cause are kept, so the underlying I/O failure stays visible
            // to callers.
            throw new RESTClientException(ex.getMessage(), ex);
        }
    }
}
