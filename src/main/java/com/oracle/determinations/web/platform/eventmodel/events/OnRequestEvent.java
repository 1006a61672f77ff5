/*
 * Event carrying the session context, raw HTTP request and request type for a received request;
 * handlers read them through getters, and no shown code changes them after construction.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import javax.servlet.http.HttpServletRequest;

/**
 * An event representing the platform receiving a request.
 * 
 */
public class OnRequestEvent implements ServletEvent {

	private final SessionContext sessionContext;

	private final HttpServletRequest httpRequest;

	private String requestType;

	/**
	 * Stores the three arguments as given, without null checks.
	 */
	public OnRequestEvent(SessionContext sessionContext,
	                      HttpServletRequest httpRequest,
	                      String requestType) {
		super();
		this.sessionContext = sessionContext;
		this.httpRequest = httpRequest;
		this.requestType = requestType;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public SessionContext getSessionContext() {
		return sessionContext;
	}

	public String getRequestType() {
		return requestType;
	}

}
