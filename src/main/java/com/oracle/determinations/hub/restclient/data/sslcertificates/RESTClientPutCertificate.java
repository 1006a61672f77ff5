/*
 * Builds an HTTP PUT request that sends an SSL certificate's name and text as a JSON object to the
 * certificate collection path of a REST server. The fields come from the setters or from
 * fromSSLCertificateData. createRequest then requires both name and certificate and writes the
 * JSON body into a byte buffer. It configures the builder with the method, the JSON content type,
 * a gzip Accept-Encoding header, the body stream and the URL. Exceptions raised in that step,
 * checked or unchecked, are rethrown as RESTClientException.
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
 * REST client put SSL certificate request.
 */
public final class RESTClientPutCertificate implements RESTClientRequest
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
        // Overwrites both fields, including a name set earlier through setName, with whatever the
        // data object holds, null included.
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
        // Both checks run outside the try block and before any JSON is written. A missing field
        // therefore throws a RESTClientValidationException naming that field, not a wrapped
        // RESTClientException.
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

            try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
            {
                buildSSLCertificateJSON(writer);
            }

            ByteBuffer jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.PUT);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip"); // Enabling GZip for PUT request
            builder.withInput(new ByteBufferInputStream(jsonData));

            // As with POST, the URL carries no certificate name. The target is identified only by
            // the name in the JSON body.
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
        // Writes exactly two keys, name and certificate. Both are non-null here because
        // createRequest checked them before calling this method.
        writer.object();

        writer.key("name").value(name);
        writer.key("certificate").value(certificate);

        writer.endObject();
    }
}
