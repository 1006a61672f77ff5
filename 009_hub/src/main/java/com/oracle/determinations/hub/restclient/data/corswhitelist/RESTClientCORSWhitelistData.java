/*
 * Holds the three CORS whitelists read from a whitelist JSON reply, or the error details when the
 * reply carries an error status. parseResponse checks the status and Content-Type, opens a limited
 * JSON stream and passes the top-level object to parseCORSWhitelist. The nested Factory reuses
 * that method for an object inside a larger document. Fields are filled only while parsing, so the
 * getters mean something only after parseResponse or parseData returns.
 */
package com.oracle.determinations.hub.restclient.data.corswhitelist;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.hub.restclient.data.RESTClientArrayData;
import com.oracle.determinations.hub.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.hub.restclient.data.RESTClientErrorData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;

import java.io.IOException;
import java.util.List;

public final class RESTClientCORSWhitelistData implements RESTClientResponse
{
  /**
   * Each list stays null if its key is absent or the body was never parsed; a repeated key keeps
   * the last array read.
   */
  private List<String> hub;
  private List<String> interview;
  private List<String> determinationsServer;
  private RESTClientErrorData errorData;

  /**
   * Get the hub whitelist
   * @return Hub whitelist.
   */
  public List<String> getHubWhitelist()
  {
    return hub;
  }

  /**
   * Get the interview whitelist
   * @return interview whitelist.
   */
  public List<String> getInterviewWhitelist()
  {
    return interview;
  }

  /**
   * Get the Determinations Server whitelist
   * @return Determinations Server whitelist.
   */
  public List<String> getDeterminationsServerWhitelist()
  {
    return determinationsServer;
  }

  /**
   * True only after an error status was parsed, so a success reply with a non-JSON Content-Type
   * leaves this false and every list null.
   */
  public boolean isError()
  {
    return errorData != null;
  }

  public RESTClientErrorData getErrorData()
  {
    return errorData;
  }

  @Override
  public void parseResponse( final HttpResponse response )
  {
    try
    {
      final String contentType = response.getHeader( "Content-Type" );
      // A success status alone is not enough: a success reply of another Content-Type skips this
      // branch, and sets nothing unless isErrorCode also accepts its code.
      if( HttpRESTClient.isSuccessCode( response.getResponseCode() ) && contentType != null && contentType.startsWith( "application/json" ) )
      {
        final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream( response );
        // The body must open with an object, and once its properties are read anything other than
        // the document end makes the last assertion fail.
        reader.assertNextState( ParseState.DOCUMENT );
        reader.assertNextState( ParseState.OBJECT );
        parseCORSWhitelist( reader );
        reader.assertNextState( ParseState.END_DOCUMENT );
      }
      else if( HttpRESTClient.isErrorCode( response.getResponseCode() ) )
      {
        errorData = new RESTClientErrorData();
        errorData.parseResponse( response );
      }
    }
    catch( final IOException e )
    {
      // Read failures surface as the unchecked RESTClientException.
      throw new RESTClientException( e );
    }
  }

  private void parseCORSWhitelist( final JSONLimitStreamReader reader )
  {
    // The reader must already stand on the object's start; parseResponse advances to it, while
    // Factory.parseData relies on its caller to have done so.
    reader.assertCurrentState( ParseState.OBJECT );

    // Each pass reads one property, and the first state that is not a key must be the object's
    // end.
    while( reader.nextState() == ParseState.KEY )
    {
      final String key = reader.nextKey();

      switch( key )
      {
      case "hub":
        reader.assertNextState( ParseState.ARRAY );
        hub = RESTClientArrayData.parseStringArray( reader );
        break;
      case "interview":
        reader.assertNextState( ParseState.ARRAY );
        interview = RESTClientArrayData.parseStringArray( reader );
        break;
      case "determinationsServer":
        reader.assertNextState( ParseState.ARRAY );
        determinationsServer = RESTClientArrayData.parseStringArray( reader );
        break;
      // A links array is accepted, but its contents are skipped and kept nowhere.
      case "links":
          reader.assertNextState( ParseState.ARRAY );
          reader.skipToEndStructure();
          break;
      // Any other property name fails the whole parse instead of being ignored.
      default:
        throw new RESTClientException( "Unexpected property '" + key + "' in response object" );
      }
    }

    reader.assertCurrentState( ParseState.END_OBJECT );
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder( "RESTClientCORSWhitelistData { " );
    sb.append( "hub=" ).append( hub );
    sb.append( ", interview=" ).append( interview );
    sb.append( ", determinationsServer=" ).append( determinationsServer );
    sb.append( ", errorData=" ).append( errorData );
    sb.append( " }" );
    return sb.toString();
  }

  public static final class Factory implements RESTClientDataFactory<RESTClientCORSWhitelistData>
  {
    public Factory()
    {
    }

    @Override
    public RESTClientCORSWhitelistData parseData( final JSONLimitStreamReader reader )
    {
      final RESTClientCORSWhitelistData data = new RESTClientCORSWhitelistData();
      data.parseCORSWhitelist( reader );
      return data;
    }
  }
}
