/*
 * Builds a POST request that asks the server for the status of one named connection. The
 * connection name is substituted into the 12.2.13 status path, and the body is an empty JSON
 * object. Callers set the location and name, then call createRequest. Validation and serialisation
 * failures surface the same way as for the other connection requests in this package.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_13;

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
 * Tests a connection via the REST API.
 *
 */
public final class RESTClientTestConnection implements RESTClientRequest
{
  /**
   * createRequest fills the {0} placeholder with the connection name, passed as the third argument
   * to createRESTUrl.
   */
  private static final String REST_PATH = "/12.2.13/connections/{0}/status";

  private String location;
  private String name;

  public void setLocation(String location)
  { this.location = location; }

  public void setConnectionName(String name)
  { this.name = Objects.requireNonNull(name); }

  @Override
  public void createRequest(HttpClientRequestBuilder builder)
  { if (name == null)
      throw new RESTClientValidationException("Connection name is required", "name");

    // Any exception raised while writing the body or configuring the builder is wrapped in
    // RESTClientException.
    try
    { ByteBufferOutputStream bbos = new ByteBufferOutputStream();

      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      { buildTestConnectionJSON(writer);
      }

       ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput( new ByteBufferInputStream(jsonData) );
      builder.withLocation( HttpRESTClient.createRESTUrl(location, REST_PATH, name) );
    }
    catch (Exception e)
    { throw new RESTClientException(e);
    }
  }

  /**
   * The body carries no fields; the connection is identified only by its name in the URL.
   */
  private void buildTestConnectionJSON(JSONWriter writer) throws JSONException
  {  writer.object();
     writer.endObject();
  }
}
