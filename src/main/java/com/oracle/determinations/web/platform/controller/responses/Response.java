package com.oracle.determinations.web.platform.controller.responses;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract superclass of all web driver response types. This base class is designed to allow
 * multiple concrete implementations (e.g., HTTP, HTTP/AJAX, native Swing/AWT) and to be specific
 * enough to encompass the set of semantics for each.
 */
public abstract class Response {
    /**
     * Map of strings that are name value pairs to be set in the HTTP headers.
     */
    protected Map headers;

    /**
     * Creates a response with no headers.
     */
    public Response() {
        this.headers = new HashMap();
    }

    /**
     * Returns the Map of headers for this response.
     * 
     * @return a Map of headers. Will be empty if no headers are contained in this
     *         application response.
     */
    public final Map getHeaders() {
        return headers;
    }

    /**
     * Sets the header with a given name. To be included in the actual HTTP response.
     * 
     * @param headerKey
     *            the key of the header
     * @param headerValue
     *            the value associated with the header
     */
    public final void setHeader(String headerKey, String headerValue) {
        this.headers.put(headerKey, headerValue);
    }

    /**
     * Returns the value of a header of a given name.
     * 
     * @param headerKey
     *            the key of the value desired.
     * @return the value of the header in question.
     */
    public final String getHeader(String headerKey) {
        if (headerKey == null || headerKey.equals(""))
            throw new IllegalArgumentException("Invalid header key.");

        if (!this.headers.containsKey(headerKey))
            throw new IllegalArgumentException("No header with key '" + headerKey + "'.");

        return (String) this.headers.get(headerKey);
    }

    /**
     * Returns whether or not this response contains the passed header key.
     * 
     * @param headerKey
     *            key of the header in question.
     * @return <code>true</code> if this response contained the passed headerkey,
     *         <code>false</code> otherwise.
     */
    public final boolean containsHeader(String headerKey) {
        return headers.containsKey(headerKey);
    }
}
