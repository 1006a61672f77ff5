/*
 * Serves static content: a GET returns the servlet context's content for the request's resource
 * path as a binary response. Any submit is rejected with InvalidActionError, and no session is
 * required.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

public class ResourcesAction extends Action {

    public static final String NAME = "resources";

    /**
     * The resource path is taken from the request URI and passed unchanged to the servlet context.
     */
    public Response getResource(SessionContext context, URI requestURI) {
        String resource = requestURI.getResourcePath();
        return new DisplayBinaryResourceResponse(context.getServletContext().getResourceContent(resource));
    }

    public Response submit(SessionContext context, URI requestURI, Map parameterMap) {
        // We can't support this
        throw new InvalidActionError(NAME, "Cannot submit to an image resource.");
    }

    public boolean requiresSession() {
        return false;
    }

}
