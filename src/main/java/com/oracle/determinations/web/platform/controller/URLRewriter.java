package com.oracle.determinations.web.platform.controller;

import com.oracle.determinations.web.platform.util.URI;

/**
 * This interface represents a class that can rewrite a relative URL of another web resource
 * on the page that is currently being accessed.  By attaching a URL rewriter that rewrites
 * every URL as carried by the other methods in this class (when building a new page), we
 * could change every URL on the page at the controller level.
 */
public interface URLRewriter {
    /** gets the URL and rewrites as necessary
     * @param uri the URI to be rewritten
     * @param isPost whether the destination is for a post or a get
     */
    String getURL(URI uri, boolean isPost);
    /** gets the URL and rewrites as necessary
     * @param origURI the original URI (represented as a string, not a URI)
     * @param isPost whether the destination is for a post or a get
     */
    String getURL(String origURI, boolean isPost);
    
    /** a specialized version of calculating resource URLs */
    String getResourceURL(String resource);
}
