package com.oracle.determinations.interview.web.v2_0.controller.responses;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Superclass of the web interview's response types. The servlet writes the headers, the MIME type
 * and the status code, then the body of the concrete type.
 */
public abstract class Response
{
    /**
     * Header values are Strings, Longs (written as date headers) or Integers.
     */
    private final Map<String, Object> headers = new LinkedHashMap<String, Object>();

    private int responseCode;

    protected Response()
    {
        this(200);
    }

    protected Response(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public final Map<String, Object> getHeaders()
    {
        return headers;
    }

    public final void setHeader(String headerKey, Object headerValue)
    {
        this.headers.put(headerKey, headerValue);
    }

    public final Object getHeader(String headerKey)
    {
        return this.headers.get(headerKey);
    }

    public final boolean containsHeader(String headerKey)
    {
        return headers.containsKey(headerKey);
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    /**
     * The content type of the body, or null when the response sets none.
     */
    public abstract String getMimeType();
}
