/*
 * Pairs a content type with an open input stream; the type is given directly or taken from a
 * TypedInputStream's MIME type.
 */
package com.oracle.determinations.web.platform.resources;

import com.oracle.determinations.interview.util.TypedInputStream;

import java.io.InputStream;

public class BinaryResource {
    private String contentType;
    private InputStream contentStream;

    public BinaryResource(String contentType, InputStream contentStream) {
        this.contentType = contentType;
        this.contentStream = contentStream;
    }
    
    public BinaryResource(TypedInputStream tis) {
        this(tis.getMimeType(), tis.getContent());
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    /**
     * Closes the stream if there is one and swallows any exception, so a null stream or a failing
     * close never throws here.
     */
    public void close() {
        try {
            if (contentStream != null) {
                contentStream.close();
            }
        } catch (Exception ex) {
        }
    }

}
