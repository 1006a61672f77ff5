/*
 * Handles one OAuth request given the servlet request and response, the parsed HTTP method and an
 * AuthTokenDelegator passed as oregano; implementations may throw IOException.
 */
package com.oracle.determinations.web.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles incoming OAuth requests.
 */
public interface OAuthRequestHandler
{
  public void handleAuthRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse, RESTRequest.Method reqMethod, RESTHttpServlet.AuthTokenDelegator oregano)
    throws IOException;
}
