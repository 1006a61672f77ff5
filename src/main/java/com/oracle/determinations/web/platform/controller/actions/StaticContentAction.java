/*
 * Serves static resources for the "content" action. The resource path from the request URI is
 * looked up through the servlet context, and the result is returned as a binary-resource response.
 * No session is required, and submissions are rejected with an error.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * Implements routines to return static content resources.
 */
public class StaticContentAction extends Action {

    /**
     * Action name used to route requests to this action.
     */
    public static final String NAME = "content";

    @Override
    public Response getResource(SessionContext context, URI requestURI) {
        // The lookup result is wrapped without any check here, so whatever getStaticContent
        // returns becomes the response's resource.
        String resourcePath = requestURI.getResourcePath();

        DisplayBinaryResourceResponse response = new DisplayBinaryResourceResponse(context.getServletContext()
                .getStaticContent(resourcePath));

        return response;
    }

    /**
     * Returns false, this action - the static content action - does not require a session.
     */
    @Override
    public boolean requiresSession() {
        return false;
    }

    @Override
    public Response submit(SessionContext context, URI requestURI, Map parameterMap) {
        // Static content can only be fetched, so every submission is rejected.
        throw new InvalidActionError(StaticContentAction.NAME, "Cannot submit to the static content action.");
    }
}
