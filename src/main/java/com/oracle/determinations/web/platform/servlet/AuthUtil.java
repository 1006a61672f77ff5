package com.oracle.determinations.web.platform.servlet;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {

	public static final String AUTH_ID_KEY = "opa.owd.AuthID";
	public static final String AUTHORIZE_PATH = "/authorize";
	
	/**
	 * Gets the Web Determinations authenticated user's identity from the
	 * session.
	 * 
	 * @param req
	 *            The HTTP servlet request
	 * @return The authenticated user's identity
	 */
	public static String getWDAuthorisedIdentity(HttpServletRequest req) {
		// Passing false avoids creating a session just to read. With no session, the identity is
		// null.
		HttpSession session = req.getSession(false);
		return session == null ? null : (String) session.getAttribute(AUTH_ID_KEY);
	}

	/**
	 * Sets the Web Determinations authenticated user's identity in the
	 * session.
	 * 
	 * @param req
	 *            The HTTP servlet request
	 * @param identity
	 *            The authenticated user's identity
	 */
	public static void setWDAuthorisedIdentity(HttpServletRequest req, String identity) {
		// A null identity is rejected before any session is created.
		Objects.requireNonNull(identity);
		// Passing true creates a session if the request has none yet.
		req.getSession(true).setAttribute(AUTH_ID_KEY, identity);
	}
}
