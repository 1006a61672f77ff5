/*
 * Wraps a buffered resource as a response whose MIME type is the resource's own, and sets its
 * cache headers while it is built.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

import com.oracle.determinations.util.io.BufferedResource;

/**
 * A response that sends a binary resource (image, document, attachment, static file).
 */
public class DisplayBinaryResourceResponse extends Response
{
    private final BufferedResource resource;

    public DisplayBinaryResourceResponse(BufferedResource resource)
    {
        this(resource, CacheControl.DEFAULT);
    }

    public DisplayBinaryResourceResponse(BufferedResource resource, CacheControl cacheControl)
    {
        this.resource = resource;
        cacheControl.apply(this);
        // A modification time of zero or less counts as unknown, so no Last-Modified header is
        // set; the Long is written as a date header.
        if (resource.getModificationTime() > 0)
        {
            setHeader("Last-Modified", Long.valueOf(resource.getModificationTime()));
        }
    }

    public BufferedResource getResource()
    {
        return this.resource;
    }

    @Override
    public String getMimeType()
    {
        return resource.getMimeType();
    }
}
