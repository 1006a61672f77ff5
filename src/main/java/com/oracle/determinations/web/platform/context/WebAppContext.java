package com.oracle.determinations.web.platform.context;

/**
 * Represents the web application context
 */
public interface WebAppContext {
    
    /** Converts a web-relative path to an absolute on-disk path */
    String getRealPath(String path);
}
