package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * Represents a user-defined screen.
 */
public interface CustomScreen extends Screen 
{
	/**
	 * Handles a request addressed to this screen and returns the response to send back, given the
	 * request URI and query.
	 */
	Response processAndRespond(SessionContext sessionContext, URI uri, String query);
	
	/**
	 * Processes the screen submit request.
	 * 
	 * @param screenId the encoded screen id
	 * @param action the submit action
	 * @param params the parameter Map, including all the form parameters
	 * @param sessionContext the session context
	 * @return the results of the submit
	 */
	SubmitScreenResults submit(String screenId, String action, Map params, SessionContext sessionContext);
}
