/*
 * Builds a PATCH request whose JSON body carries only the whitelists that have been set, so it can
 * send one, two or all three. The setters refuse null, so once set a list cannot be cleared on
 * this object. createRequest validates first, writes the body into an in-memory buffer and only
 * then configures the builder.
 */
package com.oracle.determinations.hub.restclient.data.corswhitelist;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public final class RESTClientPatchCORSWhitelist implements RESTClientRequest
{
  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;
  private List<String> hubWhitelist;
  private List<String> interviewWhitelist;
  private List<String> determinationsServerWhitelist;

  public RESTClientPatchCORSWhitelist()
  {
  }

  public void setLocation( final String location )
  {
    this.location = location;
  }

  public void setHubWhitelist( final List<String> whitelist )
  {
    // Because null is refused here, a null list can only mean its setter was never called.
    this.hubWhitelist = Objects.requireNonNull( whitelist );
  }

  public void setInterviewWhitelist( final List<String> whitelist )
  {
    this.interviewWhitelist = Objects.requireNonNull( whitelist );
  }

  public void setDeterminationsServerWhitelist( final List<String> whitelist )
  {
    this.determinationsServerWhitelist = Objects.requireNonNull( whitelist );
  }

  @Override
  public void createRequest( final HttpClientRequestBuilder builder )
  {
    // Only the case where all three are missing is refused, and the error names hub as the field
    // even though any one list would do.
    if( hubWhitelist == null && interviewWhitelist == null && determinationsServerWhitelist == null )
    {
      throw new RESTClientValidationException( "At least one CORS whitelist is required", "hub" );
    }

    try
    {
      final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try( JSONWriter writer = HttpRESTClient.createJSONWriter( bbos ) )
      {
        // The buffer is taken only after this block has closed the writer.
        buildPatchSSLCertificateJSON( writer );
      }
      final ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod( HttpMethod.PATCH );
      builder.withContentType( HttpContentType.JSON );
      builder.withHeader( "Accept-Encoding", "gzip" );
      // The body is served from the in-memory buffer, and any failure while writing it or building
      // the URL is rethrown as RESTClientException.
      builder.withInput( new ByteBufferInputStream( jsonData ) );
      builder.withLocation( HttpRESTClient.createRESTUrl( location, REST_PATH ) );
    }
    catch( final Exception e )
    {
      throw new RESTClientException( e );
    }
  }

  private void buildPatchSSLCertificateJSON( final JSONWriter writer ) throws JSONException
  {
    writer
        .object();

    // Each key is written only for a non-null list, so setting just the hub list to ["a"] yields
    // {"hub":["a"]}. An empty but non-null list is still written.
    if( hubWhitelist != null )
    {
      writer.key( "hub" )
            .value( hubWhitelist );
    }

    if( interviewWhitelist != null )
    {
      writer.key( "interview" )
            .value( interviewWhitelist );
    }

    if( determinationsServerWhitelist != null )
    {
      writer.key( "determinationsServer" )
            .value( determinationsServerWhitelist );
    }

    writer.endObject();
  }
}
