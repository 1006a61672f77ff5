/*
 * Builds an HTTP POST request that sends a new SSL certificate to the certificate collection of a
 * REST server as a JSON object holding its name and text. Callers set the location, then set the
 * name and certificate either separately or together through fromSSLCertificateData, and finally
 * call createRequest. That method validates the two fields and serialises them into an in-memory
 * buffer. It then gives the builder that buffer as input, along with the method, content type,
 * gzip header and collection URL. Any failure while writing or building is wrapped in a
 * RESTClientException.
 */
package com.oracle.determinations.hub.restclient.data.sslcertificates;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * REST client post SSL certificate request.
 */
public final class RESTClientPostCertificate implements RESTClientRequest
{
    private static final String REST_PATH = "/12.2.12/sslcertificates";

    private String location;
    private String name;
    private String certificate;

    /**
     * Sets the server location.
     *
     * @param location the location
     */
    public void setLocation(
        String location)
    {
        this.location = location;
    }

    /**
     * Sets the certificate name.
     *
     * @param name the name
     */
    public void setName(
        String name)
    {
        // Null is rejected here, but fromSSLCertificateData can still leave the name null, which
        // is why createRequest checks it again.
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Sets the certificate.
     *
     * @param certificate the certificate
     */
    public void setCertificate(
        String certificate)
    {
        this.certificate = certificate;
    }

    /**
     * Sets the data from the SSL certificate data information.
     *
     * @param sslData the SSL certificate data
     */
    public void fromSSLCertificateData(
        RESTClientSSLCertificateData sslData)
    {
        // Copies both fields straight across without the null check in setName. Values set this
        // way are checked only when createRequest runs.
        name = sslData.getName();
        certificate = sslData.getCertificate();
    }

    /**
     * Create request.
     *
     * @param builder  the request builder
     */
    public void createRequest(
        HttpClientRequestBuilder builder)
    {
        if(name == null)
        {
            throw new RESTClientValidationException("Certificate name is required", "name");
        }
        if(certificate == null)
        {
            throw new RESTClientValidationException("Certificate text is required", "certificate");
        }

        try
        {
            ByteBufferOutputStream bbos = new ByteBufferOutputStream();

            // The try-with-resources closes the writer before toByteBuffer runs, so the buffer is
            // read only after writing has ended.
            try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
            {
                buildSSLCertificateJSON(writer);
            }

            ByteBuffer jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip"); // Enabling GZip for POST request
            builder.withInput(new ByteBufferInputStream(jsonData));

            // The POST goes to the collection path, not to a per-name path. The name travels only
            // in the JSON body.
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        }
        catch(Exception e)
        {
            throw new RESTClientException(e);
        }
    }

    private void buildSSLCertificateJSON(
        JSONWriter writer)
        throws JSONException
    {
        writer.object();

        writer.key("name").value(name);
        writer.key("certificate").value(certificate);

        writer.endObject();
    }
}
