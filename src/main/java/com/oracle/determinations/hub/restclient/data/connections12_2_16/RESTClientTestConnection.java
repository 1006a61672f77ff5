/*
 * Builds the HTTP POST request that asks the server to test a named connection. createRequest
 * requires the name given through setConnectionName, writes an empty JSON object as the body and
 * targets the status path under that connection.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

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

public final class RESTClientTestConnection implements RESTClientRequest
{
  /**
   * The {0} placeholder is matched by the connection name, which createRequest passes as the only
   * URL argument.
   */
  private static final String REST_PATH = "/12.2.16/connections/{0}/status";
  
  private String location;
  private String name;
  
  public void setLocation(String location)
  {this.location = location;}
  
  public void setConnectionName(String name)
  {this.name = Objects.requireNonNull(name);}
  
  @Override
  public void createRequest(HttpClientRequestBuilder builder)
  {
    // This is reachable only when setConnectionName was never called, since that setter rejects
    // null. It is thrown before the try, so it is not wrapped.
    if (this.name == null)
      throw new RESTClientValidationException("Connection name is required","name");
    
    try
    {
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
      { buildTestConnectionJSON(writer); }
      
      ByteBuffer jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(this.location,REST_PATH,new String[] { this.name }));
    }
    catch (Exception e)
    {throw new RESTClientException(e);}
  }
  
  /**
   * The body carries no fields; it is always the empty object {}.
   */
  private void buildTestConnectionJSON(JSONWriter writer) throws JSONException
  {writer.object().endObject();}
}
