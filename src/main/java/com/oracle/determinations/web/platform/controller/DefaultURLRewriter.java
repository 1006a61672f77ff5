package com.oracle.determinations.web.platform.controller;

import com.oracle.determinations.web.platform.util.URI;

/**
 * A simple URL rewriter that does no actual rewriting
 */
public class DefaultURLRewriter implements URLRewriter {
    
    /** the current session context */
    private SessionContext ctx;
    
    /** constructs an instance with the specified session as context */
    public DefaultURLRewriter(SessionContext ctx) {
        this.ctx = ctx;
    }
    
    /** returns the encoded URI path prefixed with the context path */
    public String getURL(URI uri, boolean isPost) {
        // All three methods ignore the isPost flag. With context path "/app" and encoded path
        // "/x", this returns "/app/x".
        return ctx.getContextPath() + uri.getEncodedURIPath();
    }
    
    /** simply returns the URI text unchanged */
    public String getURL(String origURI, boolean isPost) {
        return origURI;
    }

    /** returns the resource path prefixed with the context path */
    public String getResourceURL(String resourcePath) {
        // The resource path is appended as given, with no encoding.
        return ctx.getContextPath() + resourcePath;
    }
}
