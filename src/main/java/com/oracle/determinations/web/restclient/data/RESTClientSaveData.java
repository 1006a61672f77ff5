package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Writes a success response body to a file, or records error details for error codes.
 */
public final class RESTClientSaveData implements RESTClientResponse {

    /**
     * When null, a success body is not saved; only status and headers are recorded.
     */
    private File filename;
    private RESTClientErrorData errorData;
    private int responseCode;
    private String responseMessage;
    private String eTag;
    private String contentType;

    public RESTClientSaveData() {
    }

    /**
     * Sets the filename to write received data into.
     *
     * @param filename The name of the file.
     */
    public void setFilename(final String filename) {
        this.filename = new File(filename);
    }

    /**
     * Sets the filename to write received data into.
     *
     * @param filename The File Object.
     */
    public void setFilename(final File filename) {
        this.filename = filename;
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

    /**
     * Obtain the HTTP Response Code.
     *
     * @return The HTTP Response Code.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Obtain the HTTP Response Message, {@code null} if no message was provided.
     *
     * @return The HTTP Response Message.
     */
    public String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     * Obtain the ETag from the response.
     *
     * @return The ETag or {@code null} if no ETag was provided.
     */
    public String getETag() {
        return this.eTag;
    }

    /**
     * Obtain the Content Type from the response.
     *
     * @return The Content Type or {@code null} if no Content Type was provided.
     */
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public void parseResponse(final HttpResponse response) {
        try {
            this.responseCode = response.getResponseCode();
            this.responseMessage = response.getResponseMessage();

            this.eTag = response.getHeader("ETag");
            this.contentType = response.getHeader("Content-Type");

            // The file is opened only for a success code with a filename set. Opening it creates
            // the file or truncates an existing one.
            if(HttpRESTClient.isSuccessCode(this.responseCode) && this.filename != null) {
                /*
                 * Save the data
                 */
                try(final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(this.filename))) {
                    // The output stream is closed even when copying fails, and a partly written
                    // file is left in place.
                    final String contentEncoding = response.getHeader("Content-Encoding");
                    // The match is exact and case-sensitive. "GZIP", "deflate" or any other
                    // encoding is written as received; only "gzip" is saved decompressed.
                    if("gzip".equals(contentEncoding)) {
                        /*
                         * This response is GZIP compressed, so decompress into the file
                         */
                        try(final InputStream gzipStream = new GZIPInputStream(response.getInputStream())) {
                            StreamUtils.copyStream(gzipStream, outputStream);
                        }
                    } else {
                        /*
                         * This response is not compressed
                         */
                        try(final InputStream dataStream = response.getInputStream()) {
                            StreamUtils.copyStream(dataStream, outputStream);
                        }
                    }
                }
            } else if(HttpRESTClient.isErrorCode(this.responseCode)) {
                // Obtain any error messages
                this.errorData = new RESTClientErrorData();
                // An error body goes to errorData and never to the file.
                this.errorData.parseResponse(response);
            }
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RESTClientSaveData { ");

        sb.append(this.responseCode).append(' ').append(this.responseMessage);
        if(this.contentType != null) {
            sb.append(", Content-Type: ").append(this.contentType);
        }
        if(this.eTag != null) {
            sb.append(", ETag: ").append(this.eTag);
        }
        if(this.errorData != null) {
            sb.append(", ").append(this.errorData);
        }

        sb.append(" }");

        return sb.toString();
    }

}
