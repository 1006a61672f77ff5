/*
 * Describes a request that sends a client certificate's name and PEM text with PUT. The location,
 * name and PEM data are set first, and the name may be copied from a RESTClientCertificateData.
 * createRequest then checks both values, writes them into a two-key JSON object and attaches it to
 * a PUT aimed at the collection path.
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

public final class RESTClientPutClientCertificate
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
        // Fails fast with NullPointerException; the check in createRequest still catches a name
        // that was never set.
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
        // Takes only the name from the fetched data; PEM text has to be supplied separately
        // through setPEMData before createRequest is called.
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
        // These checks run before the try block, so a RESTClientValidationException reaches the
        // caller as it is and names the missing field.
        if (pemData == null)
        {
            throw new RESTClientValidationException("PEM text is required","pemData");
        }

        try
        {
            ByteBufferOutputStream output = new ByteBufferOutputStream();

            // The try-with-resources closes the writer, finishing the JSON text, before the buffer
            // is read on the next line.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(output))
            {
                buildSSLCertificateJSON(writer);
            }

            ByteBuffer jsonData = output.toByteBuffer();

            request.withMethod(HttpMethod.PUT);
            request.withContentType(HttpContentType.JSON);
            request.withHeader("Accept-Encoding", "gzip");
            request.withInput(new ByteBufferInputStream(jsonData));
            // The collection path takes no name argument, so which certificate is written is
            // decided by the name key in the body.
            request.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH));
        }
        catch (Exception e)
        {
            // Every failure while building the body or URL is rewrapped as RESTClientException.
            throw new RESTClientException(e);
        }
    }

    //------------------------------------------------------------------------
    // Private Methods

    private void buildSSLCertificateJSON(
        JSONWriter writer
        )
        throws JSONException
    {
        writer.object();
        // Name and PEM data are written unconditionally, since createRequest has already rejected
        // either being null.
        writer.key("name").value(name);
        writer.key("pemData").value(pemData);
        writer.endObject();
    }
}
