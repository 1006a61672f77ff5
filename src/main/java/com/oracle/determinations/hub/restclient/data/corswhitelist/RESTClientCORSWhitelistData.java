/*
 * Holds the three CORS whitelists read from a REST response, or error data when the call failed.
 * parseResponse checks the status code and content type, moves a JSON stream onto the top-level
 * object and hands it to parseCORSWhitelist, which fills the lists key by key. The nested Factory
 * reuses parseCORSWhitelist for a reader already on an object. Getters return the stored lists
 * unchanged, and a list stays null when its key was absent or the response failed.
 */
package com.oracle.determinations.hub.restclient.data.corswhitelist;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.List;

/**
 * Represents data returned from retrieving a CORS Whitelist
 */
public final class RESTClientCORSWhitelistData implements RESTClientResponse {

  /**
   * Each list stays null until its key is read, and a repeated key replaces the earlier list.
   */
  private List<String> hub;
  private List<String> interview;
  private List<String> determinationsServer;
  /**
   * Set only when the status is an error code, and isError depends on it being non-null.
   */
  private RESTClientErrorData errorData;

  /**
   * @return the hub CORS Whitelist
   */
  public List<String> getHubWhitelist() {
    return hub;
  }

  /**
   * @return the interview CORS Whitelist
   */
  public List<String> getInterviewWhitelist() {
    return interview;
  }

  /**
   * @return the determinationsServer CORS Whitelist
   */
  public List<String> getDeterminationsServerWhitelist() {
    return determinationsServer;
  }

  /**
   * @return {@code true} if an error response was received
   */
  public boolean isError() {
    return errorData != null;
  }

  /**
   * @return the error data
   */
  public RESTClientErrorData getErrorData() {
    return errorData;
  }

  /**
   * stream reads an HTTP response and sets the corresponding bean properties
   *
   * @param response data read from the HTTP client
   */
  @Override
  public void parseResponse(HttpResponse response) {
    try {
      String contentType = response.getHeader("Content-Type");
      // A success code without a JSON content type, or a code that is neither success nor error,
      // leaves every field null and isError false.
      if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
        JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
        // The stream must be moved through DOCUMENT into OBJECT first, because parseCORSWhitelist
        // asserts it starts on OBJECT.
        reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
        parseCORSWhitelist(reader);
        // Any content after the closing brace of the object makes this assertion fail.
        reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
      } else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    } catch (IOException e) {
      // Wraps the checked IOException so callers only deal with the unchecked RESTClientException.
      throw new RESTClientException(e);
    }
  }

  /**
   * @param reader {@link JSONLimitStreamReader}
   */
  private void parseCORSWhitelist(JSONLimitStreamReader reader) {
    reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
    // Each pass advances one state, and the loop ends on the first non-key state, which must then
    // be END_OBJECT. For example, {"hub":["a"],"links":[]} sets hub to ["a"] and leaves the other
    // two lists null.
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();
      switch (key) {

        case "hub":
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          hub = RESTClientArrayData.parseStringArray(reader);
          break;

        case "interview":
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          interview = RESTClientArrayData.parseStringArray(reader);
          break;

        case "determinationsServer":
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          determinationsServer = RESTClientArrayData.parseStringArray(reader);
          break;

        // The links array is consumed but not stored, so the reader lands after it for the next
        // key.
        case "links":
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          reader.skipToEndStructure();
          break;

        default:
          // Any unknown key aborts the whole parse, so a new server property needs its own case
          // here.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * @return this {@link RESTClientCORSWhitelistData} as string
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RESTClientCORSWhitelistData { ");
    sb.append("hub=").append(hub);
    sb.append(", interview=").append(interview);
    sb.append(", determinationsServer=").append(determinationsServer);
    sb.append(", errorData=").append(errorData);
    sb.append(" }");
    return sb.toString();
  }

  /**
   * A factory class to parse the REST response
   */
  public static final class Factory implements RESTClientDataFactory<RESTClientCORSWhitelistData> {

    /**
     * Call to parse a response
     *
     * @param reader {@link JSONLimitStreamReader}
     * @return {@link RESTClientCORSWhitelistData}
     */
    @Override
    public RESTClientCORSWhitelistData parseData(JSONLimitStreamReader reader) {
      // The reader must already be on OBJECT. Data built this way never has errorData set.
      RESTClientCORSWhitelistData data = new RESTClientCORSWhitelistData();
      data.parseCORSWhitelist(reader);
      return data;
    }
  }
}
