/*
 * Servlet plugin contract for access checks: whether a raw HTTP request is authorised, whether a
 * session is authorised for a request, and which identity a request is authorised as.
 */
package com.oracle.determinations.web.platform.plugins.security;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Simple authentication plugin.
 * 
 * 
 */
public interface AuthenticationPlugin extends WebDeterminationsServletPlugin {
	public boolean isRequestAuthorised(HttpServletRequest hsr);

	public boolean isSessionAuthorised(SessionContext sc, HttpServletRequest hsr);

	public String getAuthorisedIdentity(WebDeterminationsServletRequest request);
}
