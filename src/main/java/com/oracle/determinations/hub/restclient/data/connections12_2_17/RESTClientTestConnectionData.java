package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;

/**
 * Data object for /connections/&lt;connection-name&gt;/status Hub REST API call (POST).
 * 
 * This object can be used to parse the JSON response to a call to the Hub 
 * REST API method that tests a data service. 
 */
public final class RESTClientTestConnectionData implements RESTClientResponse {
  /**
   * Boxed so that null means the response carried no okFlag.
   */
  private Date timestamp;
  private Boolean ok;
  private String summary;
  private String detail;
  
  private RESTClientErrorData errorData;
  
  /**
   * Get result code, evaluates to <code>true</code> if the JSON response represents
   * an error condition. When <code>true</code>, the {@link #getErrorData} can be
   * used to get the error details. 
   * 
   * @return <code>true</code> if the JSON response represents an error condition.
   */
  public boolean isError() {
    // errorData is set only for an error status code. A success with a non-JSON content type
    // leaves every field null and makes this false.
    return errorData != null;
  }
  
  /**
   * Get error data.
   * 
   * @return error data if request resulted in an error, otherwise <code>null
   *         </code>. 
   */
  public RESTClientErrorData getErrorData() {
    return errorData;
  }
  
  /**
   * Get the date/time that the test was run.
   * 
   * @return date/time test was run.
   */
  public Date getTimestamp() {
    return timestamp;
  }
  
  /**
   * Get test result code, evaluates to <code>true</code> if the connection test
   * was successful. 
   * 
   * @return <code>true</code> if the connection test was successful.
   */
  public Boolean isOK() {
    return ok;
  }
  
  /**
   * Get short description of test result.
   * 
   * @return short description of the result.
   */
  public String getSummary() {
    return summary;
  }
  
  /**
   * Get detailed description of test result.
   * 
   * @return detailed description of the result.
   */
  public String getDetail() {
    return detail;
  }

  @Override
  public void parseResponse(HttpResponse response) throws RESTClientException {
    try 
    {
      String contentType = response.getHeader("Content-Type");
      
      // The body is parsed only for a success code with a JSON content type. The prefix match
      // accepts parameters such as "; charset=UTF-8".
      if ((HttpRESTClient.isSuccessCode(response.getResponseCode())) &&
          contentType != null && (contentType.startsWith("application/json")))
      {
        JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
        
        // The response must be exactly one top-level object. Anything after it fails the
        // END_DOCUMENT assertion.
        reader.assertNextState(ParseState.DOCUMENT); 
        reader.assertNextState(ParseState.OBJECT);
        parseTestResult(reader);

        reader.assertNextState(ParseState.END_DOCUMENT);  
      }
      else if (HttpRESTClient.isErrorCode(response.getResponseCode()))
      {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }    
    }
    catch (IOException e)
    {
      throw new RESTClientException(e);
    }
  }
  
  /**
   * Expects the reader positioned on the object's start. Each key must be followed by a scalar
   * value, except links, whose array is skipped. Any other key aborts the parse, so a new server
   * property must be added here before it can be accepted.
   */
  private void parseTestResult(JSONLimitStreamReader reader) throws JSONException {
    reader.assertCurrentState(ParseState.OBJECT);
    
    while (reader.nextState() == ParseState.KEY)
    {
      String key = reader.nextKey();
      
      switch (key)
      {
        case "timestamp" : {
          reader.assertNextState(ParseState.VALUE);
          timestamp = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
          
          break; 
        }
        case "okFlag" : {
          reader.assertNextState(ParseState.VALUE);
          ok = reader.nextBooleanValue();
          
          break; 
        }
        case "summary" : {
          reader.assertNextState(ParseState.VALUE);
          summary = reader.nextStringValue();
          
          break;
        }
        case "detail" : {
          reader.assertNextState(ParseState.VALUE);
          detail = reader.nextStringValue();
          
          break;
        }
        case "links" : {
          reader.assertNextState(ParseState.ARRAY);
          reader.skipToEndStructure();
          break; // unused
        }
        // Only IOException is caught in parseResponse, so this exception reaches the caller
        // unwrapped.
        default: throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    
    // The loop stops on the first non-KEY state, which must be the end of the object.
    reader.assertCurrentState(ParseState.END_OBJECT);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RESTClientTestConnectionData { ");
    sb.append("timestamp = ").append(timestamp);
    sb.append(", ok = ").append(ok);
    sb.append(", summary = '").append(summary);
    sb.append("', detail = '").append(detail);
    sb.append("', errorData = ").append(errorData);
    sb.append(" }");
    
    return sb.toString();
  }
}
