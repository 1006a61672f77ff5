/*
 * Serves static resources by forwarding each request to a fixed, versioned resources directory
 * inside the web application, keeping the original servlet path and path info under that prefix.
 * resourceExists applies the same prefix so that callers can ask whether a path would resolve
 * before linking to it.
 */
package com.oracle.determinations.hub.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OPAHubResourceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String VERSIONED_RESOURCES_PATH = "/opa-versions/12.2.17.350/opa/resources";

    /*
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // forward the request to the versioned resources location
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();
        // For example, servlet path "/resources" with path info "/css/a.css" is forwarded to the
        // prefix plus "/resources/css/a.css". When path info is null, only the servlet path is
        // appended.
        final String fwd = (pathInfo != null) ? servletPath + pathInfo : servletPath;
        request.getRequestDispatcher(OPAHubResourceServlet.VERSIONED_RESOURCES_PATH + fwd).forward(request, response);
    }

    public static boolean resourceExists(final ServletContext ctx, final String path) {
        final String remappedPath = OPAHubResourceServlet.VERSIONED_RESOURCES_PATH + path;
        try {
            // getResource returns null when nothing is mapped at that path. A malformed path is
            // also treated as missing instead of throwing.
            final URL resource = ctx.getResource(remappedPath);
            return (resource != null);
        } catch (final MalformedURLException e) {
            return false;
        }
    }
}
