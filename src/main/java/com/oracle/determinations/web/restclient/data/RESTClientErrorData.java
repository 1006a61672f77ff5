/*
 * Captures an HTTP error response as its status code plus a type, title and detail. parseResponse
 * records the code first. If the Content-Type starts with application/json and the request method
 * allows a response body, it streams one JSON object, taking "type", "title" and "detail" as
 * strings and skipping any other property. Otherwise it stores the status message as the title and
 * the body, read as UTF-8, as the detail. The other response classes in this package create an
 * instance when the status is an error code and call parseResponse on it.
 */
package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.IOException;

import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.KEY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.VALUE;

public class RESTClientErrorData implements RESTClientResponse {

    /**
     * Stays 0 until parseResponse runs.
     */
    private int responseCode;
    private String errorType;
    private String errorTitle;
    private String errorDetail;

    public RESTClientErrorData() {
    }

    /**
     * Obtain the HTTP Response Code.
     *
     * @return The HTTP Response code.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Obtain the HTTP Servers response type for the error.
     *
     * @return The error type.
     */
    public String getErrorType() {
        return this.errorType;
    }

    /**
     * Obtain the HTTP Servers response title for the error.
     *
     * @return The title, which could be {@code null} if the HTTP Server did
     * not provide any.
     */
    public String getTitle() {
        return this.errorTitle;
    }

    /**
     * Obtain the HTTP Servers response detailed message for the error.
     *
     * @return The details, which could be {@code null} if the HTTP Server did
     * not provide any.
     */
    public String getDetail() {
        return this.errorDetail;
    }

    @Override
    public void parseResponse(final HttpResponse response) {
        try {
            // Read before any body handling, so the code is kept even when the body turns out to
            // be unreadable.
            this.responseCode = response.getResponseCode();
            final String contentType = response.getHeader("Content-Type");
            // A JSON body is only read when all three checks pass; a JSON content type on a method
            // that disallows a body falls through to the plain-text branch.
            if(contentType != null
                    && contentType.startsWith("application/json")
                    && response.getRequestMethod().allowsResponseBody()) {
                try {
                    final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
                    reader.assertNextState(DOCUMENT);
                    // A document that ends straight away leaves type, title and detail null.
                    if(reader.nextState() != END_DOCUMENT) {
                        reader.assertCurrentState(OBJECT);
                        // The loop stops at the first state that is not a key, which must then be
                        // the end of the object.
                        while(reader.nextState() == KEY) {
                            final String key = reader.nextKey();
                            switch(key) {
                            case "type":
                                reader.assertNextState(VALUE);
                                this.errorType = reader.nextStringValue();
                                break;
                            case "title":
                                reader.assertNextState(VALUE);
                                this.errorTitle = reader.nextStringValue();
                                break;
                            case "detail":
                                reader.assertNextState(VALUE);
                                this.errorDetail = reader.nextStringValue();
                                break;
                            // Unknown keys are tolerated so that extra server properties do not
                            // stop the known ones from being read.
                            default:
                                /*
                                 * Just skip anything else
                                 */
                                switch(reader.nextState()) {
                                case VALUE:
                                    reader.nextValue();
                                    break;
                                case OBJECT:
                                case ARRAY:
                                    /*
                                     * Skip the whole object/array
                                     */
                                    reader.skipToEndStructure();
                                    break;
                                // A key followed by anything other than a value, object or array
                                // raises RESTClientException naming that key.
                                default:
                                    throw new RESTClientException("Unexpected property '" + key + "' in error response object");
                                }
                            }
                        }

                        // JSON and IO failures anywhere in this block are swallowed below, so
                        // fields already assigned before the failure keep their values.
                        reader.assertCurrentState(END_OBJECT);
                        reader.assertNextState(END_DOCUMENT);
                    }
                } catch(final JSONException | IOException e) {
                    // Ignore an unreadable error body
                }
            } else {
                /*
                 * Not JSON so place the content in the error details
                 */
                try {
                    // A NullPointerException from either call is swallowed, so the title can be
                    // set while the detail stays null.
                    this.errorTitle = response.getResponseMessage();
                    this.errorDetail = StreamUtils.toUTF8String(response.getInputStream());
                } catch(final NullPointerException npe) {
                }
            }
        } catch(final IOException ioe) {
            // Only IO failures from reading the code, header or message reach here.
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RESTClientErrorData { ");

        // For example, code 404 with only a title "Not Found" prints "code = 404, type = 'null',
        // title = 'Not Found', errorDetail = 'null'".
        sb.append("code = ").append(this.responseCode);
        sb.append(", type = '").append(this.errorType);
        sb.append("', title = '").append(this.errorTitle);
        sb.append("', errorDetail = '").append(this.errorDetail);
        sb.append("' }");

        return sb.toString();
    }

}
