package com.oracle.determinations.interview.web.v2_0.controller.responses;

/**
 * How a client may cache a response.
 */
public enum CacheControl
{
    /** No Cache-Control header is written. */
    DEFAULT(null),
    /** Neither cached nor stored: session specific content. */
    NO_CACHE_NO_STORE("no-cache, no-store, must-revalidate");

    private final String headerValue;

    CacheControl(String headerValue)
    {
        this.headerValue = headerValue;
    }

    public String getHeaderValue()
    {
        return headerValue;
    }

    void apply(Response response)
    {
        if (headerValue != null)
        {
            response.setHeader("Cache-Control", headerValue);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", Long.valueOf(0));
        }
    }
}
