package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import javax.servlet.http.HttpServletResponse;

/**
 * Event carrying the response to be written to the http response. Listeners may replace the response object.
 * 
 * 
 */
public class OnWriteResponseEvent
    implements ServletEvent {
    /**
     * This is a ServletEvent and is not final. Only the response can be replaced; the servlet
     * response and context are fixed at construction.
     */
    private Response response;
    private HttpServletResponse httpResponse;
    private WebDeterminationsServletContext ctx;

    /**
     * Ctor specifying the {@link Response} instance, the current {@link HttpServletResponse} and the servlet context.
     * 
     * @param response
     *            the {@link Response} object that will be rendered.
     * @param httpResponse
     *            the current http response
     * @param ctx 
     *          the current servlet context.
     */
    public OnWriteResponseEvent(Response response, HttpServletResponse httpResponse, WebDeterminationsServletContext ctx) {
        this.response = response;
        this.httpResponse = httpResponse;
        this.ctx = ctx;
    }


    /**
     * @return the current {@link Response} instance for this request.
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Set the {@link Response} to write instead of the current one.
     * 
     * @param response
     *            the response to set as the response object.
     */
    public void setResponse(Response response) {
        // Null is not rejected, so getResponse may then return null.
        this.response = response;
    }

    /**
     * @return the {@link HttpServletResponse} instance that the response will be written to.
     */
    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * @return the current servlet context
     */
    public WebDeterminationsServletContext getContext() {
        return ctx;
    }
}
