/*
 * Event holding the response about to be written, the HTTP response it goes to and the servlet
 * context; unlike the other events, its response can be replaced.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import javax.servlet.http.HttpServletResponse;

/**
 * An event representing a response about to be written out to the HTTP response
 * object.
 *
 */
public class OnWriteResponseEvent implements ServletEvent {

	private Response response;

	private HttpServletResponse httpResponse;

	private WebDeterminationsServletContext ctx;

	public OnWriteResponseEvent(Response response,
	                            HttpServletResponse httpResponse,
	                            WebDeterminationsServletContext ctx) {
		super();

		this.response = response;
		this.httpResponse = httpResponse;
		this.ctx = ctx;
	}

	public Response getResponse() {
		return response;
	}

	/**
	 * Lets a handler substitute the response, so any later getResponse call on this same event
	 * object returns the replacement, while the HTTP response and context stay fixed.
	 */
	public void setResponse(Response response) {
		this.response = response;
	}

	public HttpServletResponse getHttpResponse() {
		return httpResponse;
	}

	public WebDeterminationsServletContext getContext() {
		return ctx;
	}
}
