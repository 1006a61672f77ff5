/*
 * Builds the POST request that sends a checkpoint to the checkpoint-inspection REST endpoint.
 * Callers set a location and the checkpoint bytes; createRequest then checks that a checkpoint is
 * present, serialises it as a JSON object with a single base64 checkpoint property, and sets the
 * method, headers, body and URL on the builder.
 */
package com.oracle.determinations.hub.restclient.data.checkpointinspect;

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
import com.oracle.determinations.web.restclient.data.Base64Value;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;

public final class RESTClientPostCheckpoint
    implements RESTClientRequest
{
    // invariant

    private static final String REST_PATH = "/12.2.14/checkpointInspect";

    // parameters

    private String       location;

    // body

    private ByteBuffer   checkpoint;

    // parameter accessors/updaters

    public void setLocation(String location)
    {
        this.location = location;
    }

    // body accessors/updaters

    public void setCheckpoint(byte[] checkpoint)
    {
        // ByteBuffer.wrap shares the array, so changes to the array made before createRequest
        // change what is sent.
        this.checkpoint = ByteBuffer.wrap(checkpoint);
    }

    public void setCheckpoint(ByteBuffer checkpoint)
    {
        // duplicate shares the content but has its own position and limit, so the caller moving
        // its own buffer afterwards does not move this one.
        this.checkpoint = checkpoint.duplicate();
    }

    // RESTClientRequest interface

    @Override
    public void createRequest(HttpClientRequestBuilder builder)
    {
        if (checkpoint == null) {
            // Thrown outside the try, so it reaches the caller as a validation exception rather
            // than wrapped.
            throw new RESTClientValidationException("Checkpoint data is required", "checkpoint");
        }

        try {
            ByteBufferOutputStream    bbos = new ByteBufferOutputStream();

            // The writer is closed before toByteBuffer reads the stream, so the body is taken only
            // after writing has finished.
            try (JSONWriter jsonWriter = HttpRESTClient.createJSONWriter(bbos)) {
                buildClientCertificateJSON(jsonWriter);
            }

            ByteBuffer    jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            // Asks the server for a gzip-compressed response.
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));

            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        } catch (Exception ex) {
            // Any failure while writing JSON, building the URL or configuring the builder is
            // wrapped in a RESTClientException.
            throw new RESTClientException(ex);
        }
    }

    // internal JSON creation methods

    private void buildClientCertificateJSON(JSONWriter writer)
        throws JSONException
    {
        // Writes a one-property object whose checkpoint value is the buffer rendered by
        // Base64Value.
        writer.object();

        writer.key("checkpoint").value(new Base64Value(checkpoint));

        writer.endObject();
    }
}
