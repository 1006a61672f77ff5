/*
 * Serves files from the application's resource loader. A request with an empty action name gets
 * index.html, and any other request gets the file named by its resource path. When the request
 * carries an Origin header, that origin is echoed into the CORS headers with credentials allowed.
 * The action needs no session, interview or authentication and rejects POST. getLastModified
 * repeats the same lookup so that caching can compare modification times.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

public final class StaticResourceAction extends Action implements CachingAction {

    public static String NAME = "staticresource";

    StaticResourceAction(SessionContextCache contextCache, WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {
        super(contextCache, servletCtx, request);
    }

    /**
     * Static, so the resource can be served with just the servlet context and the request.
     */
    public static Response handleGetResource(WebDeterminationsServletContext servletCtx, WebDeterminationsServletRequest request) {

        URI uri = request.getInterviewRequestURI();
        try {
            BufferedResource resource;
            // An empty action name means the application root.
            if(uri.getAction().equals("")){
                resource = servletCtx.getAppResourceLoader().getResource("index.html");
            }
            else {
                resource = servletCtx.getAppResourceLoader().getResource(uri.getResourcePath());
            }

            // Any exception from loading or wrapping becomes FourOhFourError with the cause
            // attached. The message names the resource path even when index.html was the file
            // requested.
            Response response = ResourceAction.GetBinaryResourceResponse(resource);
            // add Allow-CORS headers for the requesting origin
            String origin = request.getHeader("origin");
            if (origin!=null) {
                response.setHeader("Access-Control-Allow-Origin", origin);
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }

            return response;
        } catch (Exception ex) {
            throw new FourOhFourError("Error getting resource: " + uri.getResourcePath(), ex);
    	}
    }

    @Override
    public Response doGetResource() {
        return handleGetResource(servletCtx, request);
    }

    @Override
    public Response doSubmit() {
        // Any POST to this action is answered with a not found error.
        throw new FourOhFourError("Can not post to static resource action");
    }

    /**
     * These overrides declare that serving a file changes no session state and needs neither an
     * interview nor an authenticated user.
     */
    @Override
    public boolean mutatesSession() {
        return false;
    }

    @Override
    public boolean requiresInterview() {
        return false;
    }

    @Override
	public boolean requiresAuthentication() {
		return false;
	}

    /**
     * Uses the same index.html or resource path choice as handleGetResource. The two must stay in
     * step, or the reported time will not match the content that is served.
     */
    @Override
    public long getLastModified(URI requestURI) {
            try {
                BufferedResource resource;
                if(requestURI.getAction().equals("")) {
                    resource = servletCtx.getAppResourceLoader().getResource("index.html");
                }
                else {
                    resource = servletCtx.getAppResourceLoader().getResource(requestURI.getResourcePath());
                }

                return resource.getModificationTime();
            } catch (Exception ex) {
                throw new FourOhFourError("Error getting resource: " + requestURI.getResourcePath(), ex);
            }
    }
}
