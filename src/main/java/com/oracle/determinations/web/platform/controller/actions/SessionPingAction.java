package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.nio.charset.Charset;

/**
 * Java servlet action on the existing DRE session. Coded using the Action pattern
 * (i.e. Command pattern variant). Method getResource constructs a time out
 * notification response. Method submit has the same behavior as getResource.
 * 
 * <p>
 * Extends Action.
 */
public final class SessionPingAction extends Action {

	/**
	 * Action registry name
	 */
	public static final String NAME = "ping";
	
	/**
	 * Constructor.
	 * 
	 * @param contextCache
	 *            session LocalSessionContextCache
	 * @param servletCtx
	 *            Interview servlet context
	 * @param request
	 *            HTTP request wrapped in WebDeterminationsServletRequest object
	 */
	public SessionPingAction(final SessionContextCache contextCache,
			final WebDeterminationsServletContext servletCtx,
			final WebDeterminationsServletRequest request) {
		super(contextCache, servletCtx, request);
	}

	/**
	 * @see Action#getResource
	 * 
	 * @return a Response handler
	 */
	@Override
	public Response doGetResource() {
		// Stays 0 when timeout warnings are disabled.
		int timeOut = 0;
		if (servletCtx.getConfiguration().isTimeoutWarningEnabled()) {
			timeOut = context.getInterviewTimeout();
		}
		
		// For example, a timeout of 1800 gives {"expiryInterval": 1800 }.
		final String json = "{ \"expiryInterval\": " + timeOut + " }";
		final byte[] data = json.getBytes(Charset.forName("UTF-8"));

		// The current time is stamped as the modification time, so every ping is fresh.
		final BufferedResource resource = new BufferedResource(data, "ping.json", System.currentTimeMillis());

		// don't cache.
		return new DisplayBinaryResourceResponse(resource, CacheControl.NO_CACHE_NO_STORE);
	}

	/**
	 * @see Action#submit
	 * 
	 * @return the same handler as in getResource method
	 */
	@Override
	public Response doSubmit() {
		// Submit and GET return the same body.
		return this.doGetResource();
	}

	/**
	 * SessionPing does not require interview.
	 * 
	 * @see Action#requiresInterview
	 */
	@Override
	public boolean requiresInterview() {
		return false;
	}

	/**
	 * @see Action#mutatesSession
	 */
	@Override
	public boolean mutatesSession() {
		return false;
	}
}
