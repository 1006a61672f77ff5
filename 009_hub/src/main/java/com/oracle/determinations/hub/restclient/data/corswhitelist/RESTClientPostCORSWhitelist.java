/*
 * Builds a POST request whose JSON body always holds all three CORS whitelists. The lists come
 * from the setters, which refuse null, or from fromCORSWhitelistData, which can bring in null
 * lists from a reply that lacked a key. createRequest checks that every list is present, writes
 * the body into an in-memory buffer and then configures the builder.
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

public final class RESTClientPostCORSWhitelist implements RESTClientRequest
{
  private static final String REST_PATH = "/12.2.12/corswhitelist";

  private String location;
  private List<String> hubWhitelist;
  private List<String> interviewWhitelist;
  private List<String> determinationsServerWhitelist;

  public RESTClientPostCORSWhitelist()
  {
  }

  public void setLocation( final String location )
  {
    this.location = location;
  }

  public void setHubWhitelist( final List<String> whitelist )
  {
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

  /**
   * The data object's own list instances are stored, since its getters return its fields, so later
   * changes to those lists change this body. A null argument throws NullPointerException.
   */
  public void fromCORSWhitelistData( final RESTClientCORSWhitelistData data )
  {
    this.hubWhitelist = data.getHubWhitelist();
    this.determinationsServerWhitelist = data.getDeterminationsServerWhitelist();
    this.interviewWhitelist = data.getInterviewWhitelist();
  }

  @Override
  public void createRequest( final HttpClientRequestBuilder builder )
  {
    // Checks run in the order hub, interview, determinationsServer, so only the first missing list
    // is reported, with its key as the field name.
    if( hubWhitelist == null )
    {
      throw new RESTClientValidationException( "Hub CORS whitelist is required", "hub" );
    }

    if( interviewWhitelist == null )
    {
      throw new RESTClientValidationException( "Interview CORS whitelist is required", "interview" );
    }

    if( determinationsServerWhitelist == null )
    {
      throw new RESTClientValidationException( "DeterminationsServer CORS whitelist is required", "determinationsServer" );
    }

    try
    {
      final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      try( JSONWriter writer = HttpRESTClient.createJSONWriter( bbos ) )
      {
        // The buffer is taken only after this block has closed the writer.
        buildCORSWhitelistJSON( writer );
      }
      final ByteBuffer jsonData = bbos.toByteBuffer();

      builder.withMethod( HttpMethod.POST );
      builder.withContentType( HttpContentType.JSON );
      builder.withHeader( "Accept-Encoding", "gzip" );
      // Any exception while writing the body or building the URL is rethrown as
      // RESTClientException, while the validation errors above are thrown earlier and stay
      // unwrapped.
      builder.withInput( new ByteBufferInputStream( jsonData ) );
      builder.withLocation( HttpRESTClient.createRESTUrl( location, REST_PATH ) );
    }
    catch( final Exception e )
    {
      throw new RESTClientException( e );
    }
  }

  private void buildCORSWhitelistJSON( final JSONWriter writer ) throws JSONException
  {
    writer
        .object();

    // Keys always come in this order, giving
    // {"hub":[...],"interview":[...],"determinationsServer":[...]}.
    writer.key( "hub" ).value( hubWhitelist );
    writer.key( "interview" ).value( interviewWhitelist );
    writer.key( "determinationsServer" ).value( determinationsServerWhitelist );

    writer.endObject();
  }
}
