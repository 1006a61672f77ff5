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
 * REST client patch SSL certificate request.
 */
public final class RESTClientPatchCertificate implements RESTClientRequest
{
    /**
     * The current name fills {0} and selects the certificate to change. Any new name travels in
     * the body instead.
     */
    private static final String REST_PATH = "/12.2.12/sslcertificates/{0}";

    private String location;
    private String name;
    private String certificate;
    private String newName;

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
        // A null name is rejected when it is set. createRequest checks again because setName may
        // never have been called.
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
     * Sets the new certificate name
     *
     * @param newName the new alias for the certificate
     */
    public void setNewName(
        String newName)
    {
        // A null value leaves the name unchanged. A value equal to the current name is also left
        // out of the body.
        this.newName = newName;
    }

    /**
     * Create request.
     *
     * @param builder  the request builder
     */
    public void createRequest(
        HttpClientRequestBuilder builder)
    {
        // This runs before the try block, so a missing name surfaces as a validation error naming
        // the field instead of being wrapped.
        if(name == null)
        {
            throw new RESTClientValidationException("Certificate name is required", "name");
        }

        try
        {
            ByteBufferOutputStream bbos = new ByteBufferOutputStream();

            // The writer is closed by try-with-resources before the buffer is read, so the body is
            // taken only once writing has finished.
            try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
            {
                // Build the JSON request content
                buildPatchSSLCertificateJSON(writer);
            }

            ByteBuffer jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip"); // Enabling gzip for PATCH request
            builder.withInput(new ByteBufferInputStream(jsonData));

            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
        }
        catch(Exception e)
        {
            // Any failure, including a JSONException while writing, becomes an unchecked
            // RESTClientException.
            throw new RESTClientException(e);
        }
    }

    /**
     * Only changed fields are written. For example, name "a" with newName "a" and a null
     * certificate gives the body {}.
     */
    private void buildPatchSSLCertificateJSON(
        JSONWriter writer)
        throws JSONException
    {
        writer.object();

        // Do not patch original certificate name attribute if newName is the same. Always patch certificate if not null.
        if(newName != null && !newName.equals(name))
        {
            writer.key("name").value(newName);
        }
        if(certificate != null)
        {
            writer.key("certificate").value(certificate);
        }

        writer.endObject();
    }
}
