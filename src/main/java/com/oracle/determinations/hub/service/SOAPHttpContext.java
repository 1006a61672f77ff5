package com.oracle.determinations.hub.service;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;

/**
 * This is used as the implementation of SOAPContext which uses a http connection.
 */
public final class SOAPHttpContext implements SOAPContext
{
    /**
     * Constructor
     */
    private SOAPHttpContext()
    {
    }

    /**
     * Retrieves the service response.
     *
     * @param soapMessage the message data
     * @param soapAction  the action name
     * @param params      ACS HTTP parameters
     * @return the HTTP response
     * @throws IOException      if an I/O error occurs
     */
    @Override
    public HttpResponse retrieve(String soapMessage, String soapAction, ServiceHttpParams params) throws IOException
    {
        // The SOAP envelope becomes the POST body. The builder already carries the URL, stores,
        // timeout and action.
        HttpClientRequestBuilder conn = buildSOAPConnection(params, soapAction);
        conn.withInputString(soapMessage);

        return conn.build();
    }

    /**
     * Factory method for this class
     *
     * @return a SOAP context
     */
    public static SOAPHttpContext createHttpContext()
    {
        // The constructor is private, so this factory is the only way to get an instance, and each
        // call returns a new one.
        SOAPHttpContext ctx = new SOAPHttpContext();
        return ctx;
    }

    /**
     * Builds the connection to make the SOAP request
     *
     * @param params     HTTP parameters
     * @param soapAction the SOAP action
     * @return a request builder for the connection
     * @throws IOException on any errors in working with IO
     */
    private static HttpClientRequestBuilder buildSOAPConnection(final ServiceHttpParams params, final String soapAction) throws IOException
    {
        HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        // Every request from this class sends this same fixed User-Agent.
        final String userAgent = "OpaHubSOAPClient/12.2.17.350 (19D)";

        builder
            .withLocation(params.getURL())
            .withMethod(HttpMethod.POST)
            .withTrustStore(params.getTrustStore())
            .withKeyStore(params.getPrivateKeyStore())
            .withUserAgent(userAgent)
            .withContentType(HttpContentType.TEXT_XML)
            .withReadTimeout(params.getReadTimeoutSeconds() * 1000)
            .withSOAPAction(soapAction);
        return builder;
    }
}
