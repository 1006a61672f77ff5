package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * <p>
 * An <tt>Action</tt> simply represents the intention of a user interacting
 * with the system. An example of an action could be requesting a resource, or
 * submitting data to assert truth for a screen.
 * </p>
 * <p>
 * An <tt>Action</tt> requires:
 * <ul>
 * <li> A name (determines URI segment)</li>
 * <li> A method for retrieving a resource</li>
 * <li> A method for submitting to a resource</li>
 * <li> A flag for whether this action requires an active session</li>
 * </ul>
 * </p>
 * <p>
 * Each action can have n parameters.
 * The parameters are passed as follows:
 * <tt>
 * <RELATIVECONTEXTPATH>/ROOTCONTEXTNAME/ACTIONNAME/PARAM1/PARAM2/.../PARAMn
 * </tt>
 * </p>
 */

public abstract class Action  {

	/**
	 * Some actions may not require us to have an active session to perform them,
	 * this method must respond with whether or not an active session is required
	 * to use this action
	 * @return Whether we need an active session for this action.
	 */
	public abstract boolean requiresSession();
	


	/**
	 * Get response for a given action
	 * @param ctx The SessionContext providing session and request data
	 * @param requestURI The URI of the request
	 * @return <tt>Response</tt> object to a get resource request
	 */
	public abstract Response getResource( SessionContext ctx, URI requestURI );

	/**
	 * Submits data to this action
	 * @param ctx The SessionContext providing session and request data
	 * @param requestURI The URI of the request
	 * @param parameterMap parameters to include in the submit to resource, if any
	 * @return <tt>Response</tt> resulting from the URI and parameters sent
	 */
	public abstract Response submit( SessionContext ctx, URI requestURI, Map parameterMap );

}
