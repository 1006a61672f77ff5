/*
 * Builds a POST request that sends a checkpoint's bytes, Base64-encoded inside a one-key JSON
 * object, to the checkpoint inspect path under a caller-supplied location. Callers set the
 * location and the checkpoint first, then hand a builder to createRequest. That call fails
 * validation if no checkpoint was set. It writes the whole JSON body into memory before giving it
 * to the builder as an input stream.
 */
package com.oracle.determinations.hub.restclient.data.checkpointinspect;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.Base64Value;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.nio.ByteBuffer;

/******************************************************************************
 * REST Client POST Checkpoint Inspect
 *
 * Supports the POST checkpointInspect REST API call.
 *
 */
public final class RESTClientPostCheckpoint
  implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.14/checkpointInspect";

  private String location;

  private ByteBuffer checkpoint;

  public void setLocation(String location) {
    this.location = location;
  }

  public void setCheckpoint(byte[] checkpoint) {
    // ByteBuffer.wrap shares the caller's array, so changes made to that array before
    // createRequest runs show up in the body.
    this.checkpoint = ByteBuffer.wrap(checkpoint);
  }

  public void setCheckpoint(ByteBuffer checkpoint) {
    // duplicate shares the content but has its own position and limit, so encoding the body leaves
    // the caller's buffer position untouched.
    this.checkpoint = checkpoint.duplicate();
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // The checkpoint is null only when neither setter was called. The check runs outside the try,
    // so this validation exception is not wrapped in RESTClientException.
    if(checkpoint == null) throw new RESTClientValidationException("Checkpoint data is required", "checkpoint");

    try {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer is closed before bbos is read below, so the JSON object is finished when it
      // becomes the body.
      try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildClientCertificateJSON(writer);
      }

      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));

      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch(Exception e) {
      throw new RESTClientException(e);
    }
  }

  /**
   * Produces {"checkpoint": "<Base64 of the buffer's remaining bytes>"}.
   */
  private void buildClientCertificateJSON(JSONWriter writer)
    throws JSONException {
    writer.object();
        writer.key("checkpoint").value(new Base64Value(checkpoint));
    writer.endObject();
  }
}
