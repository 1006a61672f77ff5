/*
 * Reads the server's reply to a connection test. A success code with a JSON content type is
 * streamed as one top-level object, filling the timestamp, ok flag, summary and detail. An error
 * code is handed to RESTClientErrorData, after which isError returns true. Any other reply, such
 * as a success without JSON or a code that is neither success nor error, leaves every field null.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_13;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;

/**
 * Response for test connection
 *
 */
public final class RESTClientTestConnectionData implements RESTClientResponse
{
  /**
   * Each field stays null until parseTestResult meets its key, so a reply missing a key yields
   * null from the getter.
   */
  private Date timestamp;
  /**
   * A Boolean, so null (okFlag absent) stays distinct from false.
   */
  private Boolean ok;
  private String summary;
  private String detail;

  private RESTClientErrorData errorData;

  public RESTClientTestConnectionData()
  {
  }

  /***
   * Is error response
   *
   * @return  true, if error response, false otherwise
   */
  public boolean isError()
  {
    return errorData != null;
  }

  /***
   * Retrieves error data
   *
   * @return  error data
   */
  public RESTClientErrorData getErrorData()
  {
    return errorData;
  }

  public Date getTimestamp()
  { return timestamp; }

  public Boolean isOK()
  { return ok; }

  public String getSummary()
  { return summary; }

  public String getDetail()
  { return detail; }

  @Override
  public void parseResponse(HttpResponse response) throws RESTClientException
  { try
    { String contentType = response.getHeader("Content-Type");

      // startsWith lets content types with parameters match, such as application/json;
      // charset=utf-8. A missing header means nothing is parsed.
      if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
      { JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

        // The stream must open with a document and then an object. parseTestResult starts while
        // the reader is positioned on that object.
        reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

        parseTestResult(reader);

        // Nothing may follow the closing brace of the object.
        reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
      }
      else
      if (HttpRESTClient.isErrorCode(response.getResponseCode()))
      { errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    }
    catch (IOException e)
    { throw new RESTClientException(e);
    }
  }

  private void parseTestResult(JSONLimitStreamReader reader) throws JSONException
  { reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

    // Reads key/value pairs until the next state is not a key. That state must then be the end of
    // the object.
    while (reader.nextState() == JSONStreamReader.ParseState.KEY)
    { String key = reader.nextKey();
      switch (key)
      { case "timestamp": reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                          // The timestamp string is parsed as an ISO date-time in GMT.
                          timestamp = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
                          break;

        case "okFlag":    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                          ok = reader.nextBooleanValue();
                          break;

        case "summary":   reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                          summary = reader.nextStringValue();
                          break;

        case "detail":    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                          detail = reader.nextStringValue();
                          break;

        // The links array is checked to be an array, then skipped whole without being read.
        case "links":     reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                          reader.skipToEndStructure();
                          break;

        // Any key not listed above aborts parsing, so a reply that gains an extra property fails
        // instead of being ignored.
        default:          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  @Override
  public String toString()
  { StringBuilder sb = new StringBuilder("RESTClientTestConnectionData { ");

    // Error data is included, so an error reply still prints meaningfully while the other fields
    // are null.
    sb.append("timestamp = ").append(timestamp);
    sb.append(", ok = ").append(ok);
    sb.append(", summary = '").append(summary);
    sb.append("', detail = '").append(detail);
    sb.append("', errorData = ").append(errorData);
    sb.append(" }");

    return sb.toString();
  }
}
