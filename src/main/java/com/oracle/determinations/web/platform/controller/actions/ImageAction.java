/*
 * Serves image resources from the servlet context by the request's resource path, without needing
 * an interview session. Any failure while loading is logged and answered with a 404, and every
 * submit is rejected.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.exceptions.error.InvalidActionError;
import com.oracle.determinations.web.platform.resources.BinaryResource;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

import org.apache.log4j.Logger;

public class ImageAction extends Action
{
    public static final String NAME = "images";

       /**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#getResource(SessionContext, URI)
	 */
	public Response getResource( SessionContext ctx, URI requestURI )
        {
            try
            {
                // Any exception from the image lookup or from building the response is caught
                // below, so a bad path yields a 404 instead of propagating.
                BinaryResource resource = ctx.getServletContext().getImage(requestURI.getResourcePath());
                return new DisplayBinaryResourceResponse(resource);
            }
            catch (Exception ex)
            {
                Logger.getLogger(ImageAction.class).error("Error getting image",ex);
                return new FourOhFourResponse();
            }
        }

	/**
	 * @see com.oracle.determinations.web.platform.controller.actions.Action#submit(SessionContext, URI, Map)
	 */
	public Response submit( SessionContext ctx, URI requestURI, Map parameterMap ) 
	{
		// Images are read-only; every submit throws InvalidActionError.
		throw new InvalidActionError(NAME,"can not submit to an image resource.");
	}
	
	/**
	 * @return Whether an active session as required. 
	 */
	public boolean requiresSession() 
	{
		// Images can be served to a request that has no active session.
		return false;
	}

}
