package com.oracle.determinations.hub.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to support versioned OPA resources.
 *
 */
public class OPAHubResourceServlet extends HttpServlet {
   
    private static final long serialVersionUID = 1L;

    /**
     * Both forwarding and resourceExists prepend this prefix, so changing it moves both together.
     */
    private static final String VERSIONED_RESOURCES_PATH = "/opa-versions/12.2.14.202/opa/resources";
       
    /**
     * Forward GET requests to /opa-versions/12.2.14.202/opa/resources
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        // pathInfo is null for an exact-path mapping, in which case the servlet path alone is
        // used. For example, "/resources" plus "/js/a.js" forwards to the prefix followed by
        // "/resources/js/a.js".
        String fwd = pathInfo != null ? servletPath + pathInfo : servletPath;
        
        // A server-side forward within the same context, so the client keeps the original URL.
        request.getRequestDispatcher(VERSIONED_RESOURCES_PATH + fwd).forward(request, response);
    }
    
    
    /**
     * Determine if a resource exists so we know if we should return a 404
     * @param ctx the servlet context used to look up the resource
     * @param path the servlet path and path info of the resource
     * @return true if the resource exists
     */
    public static boolean resourceExists(final ServletContext ctx, String path) {
        // path should start with "/" so it joins the prefix cleanly. A malformed URL counts as
        // absent.
        String remappedPath = VERSIONED_RESOURCES_PATH + path;
        try {
            URL resource = ctx.getResource(remappedPath);
            return resource != null;
        } catch (MalformedURLException e) {
            return false;
        }
    }

}
