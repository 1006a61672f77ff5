package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.web.platform.controller.SessionContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Event carrying an incoming servlet request.
 * 
 * 
 */
public class OnRequestEvent
    implements ServletEvent {
    /**
     * This implements ServletEvent rather than PlatformEvent. The request type is a free string
     * that is not validated here.
     */
    private SessionContext sessionContext;
    private HttpServletRequest httpRequest;
    private String requestType;

    /**
     * Ctor specifying the current {@link SessionContext} and {@link HttpServletRequest} object of the current request.
     * 
     * @param httpRequest
     *            the current <code>HttpServletRequest</code> associated with the current request.
     */
    public OnRequestEvent(SessionContext sessionContext, HttpServletRequest httpRequest, String requestType) {
        this.sessionContext = sessionContext;
        this.httpRequest = httpRequest;
        this.requestType = requestType;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    /**
     * @return the current {@link SessionContext} at time of calling.
     */
    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /**
     * @return the {@link String} representation of the request type.
     */
    public String getRequestType() {
        return requestType;
    }
}
