package com.oracle.determinations.hub.restclient.data.connections12_2_17;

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
 * Data object for /connections/&lt;connection-name&gt;/status Hub REST API call (POST).
 * Implements RESTClientRequest to create a Hub REST API request
 * to test a data service. All values are accessed using their respective 
 * setter methods. 
 */
public final class RESTClientTestConnection implements RESTClientRequest {
  /**
   * The {0} placeholder takes the connection name passed to createRESTUrl. The name is the only
   * variable part of the path.
   */
  private static final String REST_PATH = "/12.2.17/connections/{0}/status";
  
  private String location;
  private String name;

  /**
   * Set the base location for the request.
   * 
   * @param location base location, typically of the form "http[s]://host:port/context". 
   */
  public void setLocation(String location) {
    this.location = location;
  }
  
  /**
   * Set the user-defined name of the data service to test.
   * 
   * @param name user-defined name for data service
   */
  public void setConnectionName(String name) {
    // Null is rejected here, so the check in createRequest only catches a name that was never set.
    this.name = Objects.requireNonNull(name);
  }

  @Override
  public void createRequest(HttpClientRequestBuilder builder) {
    // This check sits outside the try, so a missing name is reported as a validation error rather
    // than being wrapped.
    if (name == null)
    {
      throw new RESTClientValidationException("Connection name is required", "name");
    }

    try 
    {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      {
        buildTestConnectionJSON(writer);
      }
      
      ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH, name));
    }
    catch (Exception e) 
    {
      throw new RESTClientException(e);
    }
  }
  
  private void buildTestConnectionJSON(JSONWriter writer) throws JSONException {
    // The POST body is always the empty object {}. The connection to test is identified only by
    // the path.
    writer.object().endObject();
  }
}
