/*
 * Captures a raw HTTP response. The status code, message, ETag and Content-Type are always
 * recorded. A 200 or 201 body is read fully into a ByteBuffer, while a 4xx or 5xx body is parsed
 * into RESTClientErrorData instead. Any other status leaves both buffer and errorData null. The
 * getters return the captured values once parseResponse has run.
 */
package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class RESTClientBufferData implements RESTClientResponse {

    /**
     * Null unless the status was 200 or 201.
     */
    private ByteBuffer buffer;
    private RESTClientErrorData errorData;
    private int responseCode;
    private String responseMessage;
    private String eTag;
    private String contentType;

    public boolean isError() {
        return errorData != null;
    }

    public RESTClientErrorData getErrorData() {
        return errorData;
    }

    public int getResponseCode() { return responseCode; }

    public String getResponseMessage() {return responseMessage; }

    public String getETag() { return eTag; }

    public String getContentType() { return contentType; }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void parseResponse(HttpResponse response) {

        try {
            // parse response headers
            responseCode = response.getResponseCode();
            responseMessage = response.getResponseMessage();
            // Headers are read before the status check, so they are kept for error responses as
            // well.
            eTag = response.getHeader("ETag");
            contentType = response.getHeader("Content-Type");

            // check success responses
            if (HttpRESTClient.isSuccessCode(responseCode)) {

                final String contentEncoding = response.getHeader(HttpRESTClient.CONTENT_ENCODING);

                // Only the exact value "gzip" is decoded here. With any other Content-Encoding,
                // including "x-gzip", the bytes are stored as received.
                if ("gzip".equals(contentEncoding)) {
                    // try-with-resources closes the body stream, and the gzip wrapper around it,
                    // once it has been read to the end.
                    try (final InputStream is = new GZIPInputStream(response.getInputStream())) {
                        buffer = StreamUtils.readStreamToBuffer(is);
                    }
                }
                else {
                    try (final InputStream is = response.getInputStream()) {
                        buffer = StreamUtils.readStreamToBuffer(is);
                    }
                }
            }

            // parse error responses
            else if (HttpRESTClient.isErrorCode(responseCode)) {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException ioe) {
            // Read or decompression failures surface as the unchecked RESTClientException and
            // leave buffer unset.
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public String toString() {
        // Writes the status first, then the Content-Type, ETag and error details that are present,
        // in that order.
        final StringBuilder sb = new StringBuilder("RESTClientSaveData { ");
        sb.append(responseCode).append(' ').append(responseMessage);

        if (contentType != null) {
            sb.append(", Content-Type: ").append(contentType);
        }

        if (eTag != null) {
            sb.append(", ETag: ").append(eTag);
        }

        if (errorData != null) {
            sb.append(", ").append(errorData);
        }

        sb.append(" }");

        return sb.toString();
    }
}
