/*
 * Describes a request that changes an existing client certificate by renaming it, replacing its
 * PEM data, or both. The caller sets the location and the current name, plus either or both of the
 * new name and the PEM text. createRequest then writes only the changed values into a JSON body
 * and sends it with PATCH to the URL of the current name. If neither optional value is set, the
 * body is an empty object.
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

public final class RESTClientPatchClientCertificate
    implements RESTClientRequest
{
    private final static String REST_PATH = "/12.2.13/clientCertificates/{0}";

    //------------------------------------------------------------------------
    // Private Member Data

    private String location;
    private String name;
    private String pemData;
    private String newName;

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
        // Rejects null here; the check in createRequest still catches a request whose name was
        // never set.
        this.name = Objects.requireNonNull(name);
    }

    public void setPEMData(
        String pemData
        )
    {
        this.pemData = pemData;
    }

    public void setNewName(String newName)
    {
        this.newName = newName;
    }

    //------------------------------------------------------------------------
    // RESTClientRequest Methods

    @Override
    public void createRequest(
        HttpClientRequestBuilder request
        )
    {
        // Thrown before the try block, so the validation exception reaches the caller unwrapped.
        if (name == null)
        {
            throw new RESTClientValidationException("Certificate name is required","name");
        }

        try
        {
            ByteBufferOutputStream output = new ByteBufferOutputStream();

            // The writer is closed before the buffer is taken, so the whole JSON text is in the
            // output when toByteBuffer runs.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(output))
            {
                buildPatchClientCertificateJSON(writer);
            }

            ByteBuffer jsonData = output.toByteBuffer();

            request.withMethod(HttpMethod.PATCH);
            request.withContentType(HttpContentType.JSON);
            request.withHeader("Accept-Encoding", "gzip");
            request.withInput(new ByteBufferInputStream(jsonData));
            request.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH,name));
        }
        catch (Exception e)
        {
            // Catches every exception, so a JSONException from the body, an IOException from the
            // URL or any runtime exception reaches the caller as RESTClientException.
            throw new RESTClientException(e);
        }
    }


    //------------------------------------------------------------------------
    // Private Methods

    private void buildPatchClientCertificateJSON(
        JSONWriter writer
        )
        throws JSONException
    {
        writer.object();

            // The name key is written only for a real rename. With name "a", a newName of "a" or
            // null writes no name key, while "b" writes name "b".
            if(newName!=null && !newName.equals(name))
                writer.key("name").value(newName);     
        
            if(pemData != null)
                writer.key("pemData").value(pemData);
        
        writer.endObject();
    }


}
