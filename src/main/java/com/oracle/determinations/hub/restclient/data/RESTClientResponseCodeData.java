package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;

/**
 *  Parsed summary REST response data.
 *
 *  This supports basic response parsing.
 */
public final class RESTClientResponseCodeData implements RESTClientResponse {

    /**
     * -1 marks "not parsed yet"; a parsed response replaces it with the real status code.
     */
    private int responseCode = -1;
    private String responseMessage = null;

    private RESTClientErrorData errorData;

    private String eTag;
    private String contentType;
    private String allow;

    /**
     *  Obtains the HTTP response code.
     *
     *  @return the response code, or -1 if not set
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     *  Obtains the HTTP response message.
     *
     *  @return the response message, or <code>null</code> if not set
     */
    public String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     *  Obtains the returned asset ETag.
     *
     *  @return the asset ETag, or <code>null</code> if not received
     */
    public String getETag() {
        return this.eTag;
    }

    /**
     *  The allowed HTTP methods for this resource.
     *
     *  @return the allowed methods list; this may be <code>null</code> if not received
     */
    public String getAllow() {
        return this.allow;
    }

    /**
     *  Test if the response includes error data.
     *
     *  @return <code>true</code> if error data was received; <code>false</code> otherwise
     */
    public boolean isError() {
        return this.errorData != null;
    }

    /**
     *  Obtains the error response data.
     *
     *  <p>
     *  Use <code>isError()</code> to test if data is available.
     *
     *  @return the error data, or <code>null</code> if not set
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    /** {@inheritDoc} */
    @Override
    public void parseResponse(HttpResponse response) {
        try {
            // Status and headers are recorded for every response, so ETag, Content-Type and Allow
            // are also available on error responses.
            this.responseCode = response.getResponseCode();
            this.responseMessage = response.getResponseMessage();

            this.eTag = response.getHeader("ETag");
            this.contentType = response.getHeader("Content-Type");
            this.allow = response.getHeader("Allow");

            // Only codes accepted by isErrorCode get error data; for any other code errorData
            // stays null and isError() returns false.
            if (HttpRESTClient.isErrorCode(this.responseCode)) {
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(response);
            }
        } catch (IOException e) {
            // Wrapped as an unchecked exception so parseResponse keeps the interface's signature.
            throw new RESTClientException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The message is appended even when unset, so it prints as "null". Headers are only listed
        // when present.
        StringBuilder sb = new StringBuilder("RESTClientResponseCodeData { ");
        sb.append(this.responseCode).append(' ').append(this.responseMessage);
        if (this.eTag != null)      { sb.append(", ETag: ")  .append(this.eTag);      }
        if (this.contentType != null) { sb.append(", Content-Type: ").append(this.contentType); }
        if (this.allow != null)     { sb.append(", Allow: ").append(this.allow);     }

        if (this.errorData != null) { sb.append(", ").append(this.errorData); }
        sb.append(" }");
        return sb.toString();
    }
}
