/*
 * Reads the server's reply to a connection status test into plain fields that callers can query.
 * parseResponse chooses one path by status code and content type. A successful JSON reply is
 * streamed as a single object, reading timestamp, okFlag, summary and detail and skipping links.
 * An error code is instead handed to a RESTClientErrorData, which isError then reports. Any other
 * reply, such as a success without a JSON content type, leaves every field null.
 */
package com.oracle.determinations.hub.restclient.data.connections;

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
 * {@code POST /12.2.12/connections/{0}/status} REST response data class
 * 
 */
public final class RESTClientTestConnectionData
implements RESTClientResponse {
  /**
   * Parsed from an ISO string by DateTimeFormatter.parseISOGMT; it stays null if the key is
   * absent.
   */
  private Date                     timestamp;  // ISO format
  private Boolean                  ok;
  private String                   summary;
  private String                   detail;

  /**
   * Non-null only after a response with an error code.
   */
  private RESTClientErrorData      errorData;


  /**
   * Creates an empty data object for parsing response data into.
   * 
   */
  public RESTClientTestConnectionData() {
  }


  public boolean isError() {
    return errorData != null;
  }

  public RESTClientErrorData getErrorData() {
    return errorData;
  }

  /**
   * Date of test execution
   * 
   * @return
   */
  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Status of connection
   * 
   * @return
   */
  public Boolean isOK() {
    return ok;
  }

  /**
   * Short description of result
   * 
   * @return
   */
  public String getSummary() {
    return summary;
  }

  /**
   * Longer description of result
   * 
   * @return
   */
  public String getDetail() {
    return detail;
  }

  @Override
  public void parseResponse(HttpResponse response)
  throws RESTClientException {
    try {
      String contentType = response.getHeader("Content-Type");
      // The prefix test also accepts content types with parameters, for example "application/json;
      // charset=UTF-8".
      if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
        final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

        // The stream must be exactly a document holding one object and nothing after it;
        // assertNextState rejects any other sequence.
        reader.assertNextState(ParseState.DOCUMENT);

        reader.assertNextState(ParseState.OBJECT);
        parseTestResult(reader);

        reader.assertNextState(ParseState.END_DOCUMENT);
      }
      else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    }
    catch (IOException e) {
      // I/O failures while reading the stream are rethrown wrapped in a RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * Parses the JSON test result object. Expects {@code reader} to be on
   * the object opening event.
   * 
   * @param reader
   * @throws JSONException if an error occurs reading the JSON object.
   */
  private void parseTestResult(JSONLimitStreamReader reader)
  throws JSONException {
    reader.assertCurrentState(ParseState.OBJECT);
    // Each property starts with a KEY state. The loop ends at the first state that is not a key,
    // which must then be the object's end.
    while (reader.nextState() == ParseState.KEY) {
      final String key = reader.nextKey();
      switch (key) {
      case "timestamp":
        reader.assertNextState(ParseState.VALUE);
        timestamp = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
        break;
      case "okFlag":
        reader.assertNextState(ParseState.VALUE);
        ok = reader.nextBooleanValue();
        break;
      case "summary":
        reader.assertNextState(ParseState.VALUE);
        summary = reader.nextStringValue();
        break;
      case "detail":
        reader.assertNextState(ParseState.VALUE);
        detail = reader.nextStringValue();
        break;
      case "links":
        // The links value must be an array; its contents are skipped without being read.
        reader.assertNextState(ParseState.ARRAY);
        reader.skipToEndStructure();
        break;
      default:
        // Parsing is strict, so a property the server adds that is not listed here makes the whole
        // response fail.
        throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    reader.assertCurrentState(ParseState.END_OBJECT);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(this.getClass().getSimpleName() + " { ");
    sb.append("timestamp = ").append(timestamp);
    sb.append(", ok = ").append(ok);
    sb.append(", summary = '").append(summary);
    sb.append("', detail = '").append(detail);
    sb.append("', errorData = ").append(errorData);
    sb.append(" }");
    return sb.toString();
  }
}
