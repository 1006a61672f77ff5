package com.oracle.determinations.web.platform.context;

import javax.servlet.ServletContext;

/**
 * A proxy class for the servlet context
 */
public class ServletContextProxy implements WebAppContext{
    
    /** the actual servlet context **/
    private ServletContext actualContext;
    
    /** Builds a new proxy for the servlet context */
    public ServletContextProxy(ServletContext httpServletContext) {
        actualContext = httpServletContext;
    }
    
    /** Converts a web-relative path to an absolute on-disk path */
    public String getRealPath(String path) {
        // The servlet API returns null when the container cannot map the path to a location on
        // disk.
        return actualContext.getRealPath(path);
    }
}
