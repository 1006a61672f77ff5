/*
 * Captures a raw HTTP response. Status code, message, ETag and Content-Type are recorded for any
 * reply. A 200 or 201 body is read whole into a ByteBuffer, while a 4xx or 5xx body goes to
 * RESTClientErrorData instead. Callers check isError and getBuffer after HttpRESTClient.send
 * returns.
 */
package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class RESTClientBufferData implements RESTClientResponse {
    /**
     * Null unless the status was 200 or 201; a 204 reply, for example, leaves both buffer and
     * errorData null, so isError is false.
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

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getETag() {
        return eTag;
    }

    public String getContentType() {
        return contentType;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void parseResponse(HttpResponse response) {
        try {
            // Status and headers are stored before branching so they are available for error and
            // non-success replies too.
            responseCode = response.getResponseCode();
            responseMessage = response.getResponseMessage();
            eTag = response.getHeader("ETag");
            contentType = response.getHeader("Content-Type");

            if (HttpRESTClient.isSuccessCode(responseCode)) {
                String contentEncoding = response.getHeader(HttpRESTClient.CONTENT_ENCODING);
                // Only the exact value gzip is decompressed here; x-gzip or any other value is
                // copied as raw bytes.
                if ("gzip".equals(contentEncoding)) {
                    // Each branch closes the body stream once the buffer has been read.
                    try (InputStream is = new GZIPInputStream(response.getInputStream())) {
                        buffer = StreamUtils.readStreamToBuffer(is);
                    }
                } else {
                    try (InputStream is = response.getInputStream()) {
                        buffer = StreamUtils.readStreamToBuffer(is);
                    }
                }
            }
            else if (HttpRESTClient.isErrorCode(responseCode)) {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException ex) {
            throw new RESTClientException(ex);
        }
    }

    @Override
    public String toString() {
        // A 200 OK reply with only ETag e1 prints RESTClientSaveData { 200 OK, ETag: e1 }.
        StringBuilder sb = new StringBuilder("RESTClientSaveData { ");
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
