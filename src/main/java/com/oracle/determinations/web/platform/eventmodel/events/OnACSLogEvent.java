/*
 * Immutable event carrying what an ACS log handler needs about one response: the servlet request,
 * session context, request type, the response itself and an action name. All fields are set once
 * in the constructor and are only read through getters.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

/**
 * An event representing the need to generate an ACS log entry for some
 * response.
 *
 */
public final class OnACSLogEvent implements ServletEvent {
	private final WebDeterminationsServletRequest request;
	private final SessionContext context;
	private final String requestType;
	private final String action;
	private final Response response;

	public OnACSLogEvent(final WebDeterminationsServletRequest request,
	                     final SessionContext context,
	                     final String requestType,
	                     final Response response) {
		super();

		this.request = request;
		this.context = context;
		this.requestType = requestType;
		this.response = response;

		// The action is taken from the request's interview URI when the event is built, so request
		// must be non-null and the stored action does not follow later changes to the URI.
		action = request.getInterviewRequestURI().getAction();
	}

	public WebDeterminationsServletRequest getRequest() {
		return request;
	}

	public SessionContext getContext() {
		return context;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getAction() {
		return action;
	}

	public Response getResponse() {
		return response;
	}
}
