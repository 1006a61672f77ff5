package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.IOException;

/**
 * Records status, message and selected headers of any response. A success body is never read.
 */
public final class RESTClientResponseCodeData implements RESTClientResponse {

    /**
     * -1 tells "nothing parsed yet" apart from any real status code.
     */
    private int responseCode = -1;
    private String responseMessage = null;
    private RESTClientErrorData errorData;
    private String eTag;
    private String contentType;
    private String allow;

    public RESTClientResponseCodeData() {
    }

    /**
     * Obtain the HTTP Response Code.
     * Defaults to -1 if no response has been received.
     *
     * @return The HTTP Response code.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Obtain the HTTP Response Message.
     * Defaults to {@code null} if no response has been received.
     *
     * @return The HTTP Response Message.
     */
    public String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     * Obtain the {@code ETag} associated with the HTTP response.
     *
     * @return The {@code ETag} or if it did not exist or there was no
     * response data, then {@code null}.
     */
    public String getETag() {
        return this.eTag;
    }

    /**
     * Obtain the {@code Allow} response header.
     *
     * @return The {@code Allow} response header or if it did not exist or there was no
     * response data, then {@code null}.
     */
    public String getAllow() {
        return this.allow;
    }

    /**
     * Does the REST Client's response contain an error.
     *
     * @return {@code True} if the response contains an error {@code False} otherwise.
     */
    public boolean isError() {
        return this.errorData != null;
    }

    /**
     * Obtain the REST Client's given error from a response.
     *
     * @return The {@link RESTClientErrorData} or {@code null} if there was no
     * error.
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    @Override
    public void parseResponse(final HttpResponse response) {
        try {
            this.responseCode = response.getResponseCode();
            this.responseMessage = response.getResponseMessage();
            this.eTag = response.getHeader("ETag");
            // Has no getter; it is used only by toString.
            this.contentType = response.getHeader("Content-Type");
            this.allow = response.getHeader("Allow");

            // Only error codes have their body read, through RESTClientErrorData.
            if(HttpRESTClient.isErrorCode(this.responseCode)) {
                // Obtain any error messages
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(response);
            }
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RESTClientResponseCodeData { ");

        // Gives output such as "RESTClientResponseCodeData { 404 Not Found, Content-Type:
        // text/html }". Missing headers are left out, not printed as null.
        sb.append(this.responseCode).append(' ').append(this.responseMessage);
        if(this.eTag != null) {
            sb.append(", ETag: ").append(this.eTag);
        }
        if(this.contentType != null) {
            sb.append(", Content-Type: ").append(this.contentType);
        }
        if(this.allow != null) {
            sb.append(", Allow: ").append(this.allow);
        }
        if(this.errorData != null) {
            sb.append(", ").append(this.errorData);
        }

        sb.append(" }");

        return sb.toString();
    }

}
