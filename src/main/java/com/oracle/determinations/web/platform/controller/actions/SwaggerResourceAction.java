/*
 * Serves a generated Swagger JSON description for chat through an action. A GET whose extra path
 * is exactly the single segment "swagger.json" returns JSON built from the current request, while
 * any other GET and every POST raise a 404 error. The action needs no interview, no authentication
 * and no session change, and it asks for CORS headers.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.web.chat.ChatSwagger;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.io.IOException;

public class SwaggerResourceAction extends Action {
	
    public static final String NAME = "v3";

    public SwaggerResourceAction(final SessionContextCache contextCache,
            final WebDeterminationsServletContext servletCtx,
            final WebDeterminationsServletRequest request) {
        super(contextCache, servletCtx, request);
    }
    
	@Override
	Response doGetResource() {
		final URI uri = request.getInterviewRequestURI();
		final String[] additionalParameters = uri.getAdditionalParams();
		// An empty parameter array, or two or more segments, falls through to the 404 below, even
		// when one of them is swagger.json.
		if (additionalParameters.length == 1 && additionalParameters[0].equals("swagger.json")) {
			try {
				return new DisplayScreenResponse("application/json", ChatSwagger.generateChatSwaggerResource(request));
			} catch (IOException ex) {
	            // A failure while building the JSON is reported as a 404 that carries the cause,
	            // not as a server error.
	            throw new FourOhFourError("Error getting resource: " + ex.getMessage(), request.getRequestURI(), ex);
			}
		} else { 
	        throw new FourOhFourError("Swagger resource available at /v3/swagger.json", request.getRequestURI());
		}
	}

	@Override
	Response doSubmit() {
        throw new FourOhFourError("Can not post to swagger resource action", request.getRequestURI());
	}

    /**
     * These four flags mark the resource as read-only and public, open to cross-origin callers.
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

    @Override
    public boolean sendCORSHeaders() {
        return true;
    }

}
