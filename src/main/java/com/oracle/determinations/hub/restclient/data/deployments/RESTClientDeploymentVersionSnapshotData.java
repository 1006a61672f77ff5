package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *  HTTP REST client service data object for <i>Deployment Version Snapshot
 *  </i> resource type.
 *
 */
public final
class RESTClientDeploymentVersionSnapshotData
  implements
    RESTClientResponse
{
  // ==
  // == Private Instance Data Members
  // ==

  private ByteBuffer          snapshot;

  /**
   * Set only when parseResponse sees an error code; isError() reports exactly this.
   */
  private RESTClientErrorData errorData;


  // ==
  // == Public Methods
  // ==

  public ByteBuffer getSnapshot()
  {
    return snapshot;
  }

  public boolean isError()
  {
    return (errorData != null);
  }

  public RESTClientErrorData getErrorData()
  {
    return errorData;
  }

  public void parseResponse(final HttpResponse response)
  {
    try
    {
      final String contentType = response.getHeader("Content-Type");
      // Only a success code with a JSON content type is parsed. An error code fills errorData. Any
      // other response leaves snapshot null and isError() false.
      if(HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
      {
        // D E P L O Y M E N T   V E R S I O N   S N A P S H O T  -  P A R S E
        //   D E P L O Y M E N T   V E R S I O N   S N A P S H O T  -  O B J E C T

        final JSONLimitStreamReader jsonStream = HttpRESTClient.createJSONStream(response);

        // The document and object states are consumed here because parseDeploymentVersionSnapshot
        // expects to start on the object.
        jsonStream.assertNextState(ParseState.DOCUMENT);
        jsonStream.assertNextState(ParseState.OBJECT);

        parseDeploymentVersionSnapshot(jsonStream);

        // Checking for end of document rejects content after the object.
        jsonStream.assertNextState(ParseState.END_DOCUMENT);
      }
      else
      if(HttpRESTClient.isErrorCode(response.getResponseCode()))
      {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    }
    catch(final IOException e)
    {
      throw new RESTClientException(e);
    }

    return;
  }


  // D E P L O Y M E N T   V E R S I O N   S N A P S H O T
  //                               P A R S E

  private void parseDeploymentVersionSnapshot(
    final JSONLimitStreamReader jsonStream
  )
  {
    // Precondition: the caller has consumed the OBJECT state, whether that is parseResponse or the
    // deployment version parser through the Factory.
    jsonStream.assertCurrentState(ParseState.OBJECT);

    while(jsonStream.nextState() == ParseState.KEY)
    {
      final String key = jsonStream.nextKey();
      switch(key)
      {
        // A missing base64 key leaves snapshot null; a repeated key keeps only the last value.
        case "base64":
        {
          // b a s e  6 4
          //

          jsonStream.assertNextState(ParseState.VALUE);

          this.snapshot =
            HttpRESTClient.parseBase64Data(jsonStream);
        }
        break;

        case "links":
        {
          // l i n k s
          //

          jsonStream.assertNextState(ParseState.ARRAY);
          jsonStream.skipToEndStructure();
        }
        break;

        default:
          // Unknown properties are fatal, so a new server field breaks parsing until a case is
          // added.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    jsonStream.assertCurrentState(ParseState.END_OBJECT);

    return;
  }


  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("RESTClientDeploymentVersionSnapshotData { ");

    sb.append("snapshot = ");

    if(this.snapshot == null)
    {
      sb.append("null");
    }
    else
    {
      // Reports the buffer limit as a byte count rather than the content, which keeps the output
      // short for large snapshots.
      sb.append(Integer.toString(snapshot.limit())).append(" bytes");
    }

    if(errorData != null)
    {
      sb.append(", ").append(errorData);
    }

    sb.append(" }");

    return sb.toString();
  }


  // +========================================================+
  // | RESTClientDeploymentVersionSnapshotData.Factory        |
  // +========================================================+

  public static final
  class Factory
    implements RESTClientDataFactory<RESTClientDeploymentVersionSnapshotData>
  {
    // ==
    // == Public Methods
    // ==

    @Override
    public RESTClientDeploymentVersionSnapshotData parseData(
      final JSONLimitStreamReader jsonStream
    )
    {
      final RESTClientDeploymentVersionSnapshotData data =
        new RESTClientDeploymentVersionSnapshotData();

      // The stream must already be on the snapshot's OBJECT state, as the deployment version
      // parser arranges before calling this.
      data.parseDeploymentVersionSnapshot(jsonStream);

      return data;
    }
  }
}
