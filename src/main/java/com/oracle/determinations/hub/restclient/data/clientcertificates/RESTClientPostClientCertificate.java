/*
 * Describes a request that creates a client certificate from a name and PEM text. The caller sets
 * the base location, the name and the PEM data, or copies the name from a fetched
 * RESTClientCertificateData. createRequest then validates both values, writes them as a JSON
 * object and sends it with POST to the collection path.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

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

public final class RESTClientPostClientCertificate
    implements RESTClientRequest
{
    private final static String REST_PATH = "/12.2.13/clientCertificates";

    //------------------------------------------------------------------------
    // Private Member Data

    private String location;
    private String name;
    private String pemData;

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
        // Null is rejected immediately; the check in createRequest covers a name that was never
        // set at all.
        this.name = Objects.requireNonNull(name);
    }

    public void setPEMData(
        String pemData
        )
    {
        this.pemData = pemData;
    }

    //------------------------------------------------------------------------
    // Conversion Methods

    public void fromSSLCertificateData(
        RESTClientCertificateData from
        )
    {
        // Copies only the name, so pemData must still be set or createRequest fails. A null name
        // copied here bypasses setName's check and is caught later by createRequest.
        this.name = from.getName();
    }

    //------------------------------------------------------------------------
    // RESTClientRequest Methods

    @Override
    public void createRequest(
        HttpClientRequestBuilder request
        )
    {
        if (name == null)
        {
            throw new RESTClientValidationException("Certificate name is required","name");
        }
        // Both checks sit outside the try, so their validation exceptions are not rewrapped as
        // RESTClientException.
        if (pemData == null)
        {
            throw new RESTClientValidationException("PEM text is required","pemData");
        }

        try
        {
            ByteBufferOutputStream output = new ByteBufferOutputStream();

            // Closing the writer first makes the complete JSON object available to toByteBuffer.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(output))
            {
                buildClientCertificateJSON(writer);
            }

            ByteBuffer jsonData = output.toByteBuffer();

            request.withMethod(HttpMethod.POST);
            request.withContentType(HttpContentType.JSON);
            request.withHeader("Accept-Encoding", "gzip");
            request.withInput(new ByteBufferInputStream(jsonData));
            // The URL names no certificate; the name travels only in the body.
            request.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH));
        }
        catch (Exception e)
        {
            // Wraps JSON and I/O failures, and any other exception thrown while building, as
            // RESTClientException.
            throw new RESTClientException(e);
        }
    }

    //------------------------------------------------------------------------
    // Private Methods

    private void buildClientCertificateJSON(
        JSONWriter writer
        )
        throws JSONException
    {
        writer.object();
        // Both values are non-null here because createRequest checked them first, so the body
        // always has exactly these two keys.
        writer.key("name").value(name);
        writer.key("pemData").value(pemData);
        writer.endObject();
    }
}
