package com.oracle.determinations.web.platform.controller.responses;

import com.oracle.determinations.web.platform.resources.BinaryResource;

/**
 * A response indicating to the client to display a binary resource.
 */
public final class DisplayBinaryResourceResponse extends Response {

    /**
     * Resource to display.
     */
    private BinaryResource resource;

    /**
     * Construct a new <code>DisplayBinaryResourceResponse</code> with a specified binary resource
     * 
     * @param resource
     *            the binary resource to display.
     */
    public DisplayBinaryResourceResponse(BinaryResource resource) {
        this.resource = resource;
    }

    /**
     * Returns the resource
     * 
     * @return the resource
     */
    public BinaryResource getResource() {
        return this.resource;
    }

}
