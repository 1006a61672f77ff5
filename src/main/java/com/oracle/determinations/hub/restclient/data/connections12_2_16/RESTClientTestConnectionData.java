/*
 * Holds the outcome of a connection test read from an HTTP response. If the response has a success
 * code and a JSON content type, parseResponse streams one JSON object into the timestamp, okFlag,
 * summary and detail fields. For an error code it hands the response to RESTClientErrorData
 * instead. The getters then expose what was found, with null for anything absent, and isError
 * reports only whether error data was parsed.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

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

public final class RESTClientTestConnectionData implements RESTClientResponse
{
  private Date                  timestamp;
  private Boolean               ok;
  private String                summary;
  private String                detail;
  private RESTClientErrorData   errorData;
  
  public boolean isError()
  {return (this.errorData != null);}
  
  public RESTClientErrorData getErrorData()
  {return this.errorData;}
  
  public Date getTimestamp()
  {return this.timestamp;}
  
  /**
   * Returns null when okFlag was absent or no JSON body was parsed.
   */
  public Boolean isOK()
  {return this.ok;}
  
  public String getSummary()
  {return this.summary;}
  
  public String getDetail()
  {return this.detail;}
  
  @Override
  public void parseResponse(HttpResponse response) throws RESTClientException
  {
    try
    {
      String contentType = response.getHeader("Content-Type");
      // startsWith lets a parameter such as a charset follow the media type. A response that is
      // neither a JSON success nor an error code leaves every field null, so isError returns false
      // and isOK returns null.
      if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
      {
        JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

        // The stream must open with a document and an object and must end right after that object
        // closes; any other shape fails an assertion.
        reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
        parseTestResult(reader);
        reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
      }
      else if (HttpRESTClient.isErrorCode(response.getResponseCode()))
      {
         this.errorData = new RESTClientErrorData();
         this.errorData.parseResponse(response);
      }
    }
    catch (IOException e)
    {throw new RESTClientException(e);}
  }
  
  private void parseTestResult(JSONLimitStreamReader reader) throws JSONException
  {
    reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
    // Each pass reads one key and its value. The loop stops at the first state that is not KEY,
    // and that state must then be END_OBJECT.
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();
      switch (key)
      {
      case "timestamp" :
        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
        this.timestamp = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
        break;
      case "okFlag" :
        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
        this.ok = reader.nextBooleanValue();
        break;
      case "summary" :
        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
        this.summary = reader.nextStringValue();
        break;
      case "detail" :
        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
        this.detail = reader.nextStringValue();
        break;
      case "links" :
        // links must be an array; it is skipped whole and not stored.
        reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
        reader.skipToEndStructure();
        
          break;
      default :
        // Any key not listed here aborts parsing, so the response object may carry only these five
        // properties.
        throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
      
    }
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("RESTClientTestConnectionData { ");
    sb.append("timestamp = ").append(this.timestamp);
    sb.append(", ok = ").append(this.ok);
    // summary and detail are wrapped in single quotes, and a null one prints as 'null'.
    sb.append(", summary = '").append(this.summary);
    sb.append("', detail = '").append(this.detail);
    sb.append("', errorData = ").append(this.errorData);
    sb.append(" }");
    return sb.toString();
  }
}
