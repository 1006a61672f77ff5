package com.oracle.determinations.web.platform.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OPASessionUtil {
	private static final String OLD_OWD_CONTEXT_KEY = "SessionContextCache";
	private static final String OLD_ODS_AUTHENTICATION_SESSION_KEY="ODSAuthentication";
	
	/**
	 * Replaces the current session with a new one and carries over only OPA attributes. Everything
	 * else is lost. With no existing session, a new one is simply created.
	 */
	public static HttpSession invalidateAndCreateSession(final HttpServletRequest request) {
		final HttpSession session = request.getSession(false);
		
		if(session == null) {
			return request.getSession();
		}
		// Attributes are copied before invalidate, because reading an invalidated session throws
		// IllegalStateException.
		final HashMap<String, Object> attrs = new HashMap<String, Object>();
		final Enumeration<String> etr = session.getAttributeNames();
		while(etr.hasMoreElements()) {
			final String key = etr.nextElement();
			if(isOPASessionAttribute(key)) {
				attrs.put(key, session.getAttribute(key));
			}
		}
		session.invalidate();
		final HttpSession newSession = request.getSession();
		for(Map.Entry<String, Object> entry : attrs.entrySet()) {
			newSession.setAttribute(entry.getKey().toString(), entry.getValue());
		}
		
		return newSession;
	}
	
	/**
	 * Invalidates the current session, if there is one, and keeps nothing of it.
	 */
	public static void invalidateSession(final HttpServletRequest request) {
		final HttpSession session = request.getSession(false);
		if(session != null) {
			session.invalidate();
		}
	}
	
	/**
	 * Whether the attribute is carried over to the new session: keys starting with "opa."
	 * and the older context and authentication keys.
	 */
	private static boolean isOPASessionAttribute(final String attribute) {
		return attribute.startsWith("opa.") || OLD_OWD_CONTEXT_KEY.equals(attribute) 
														|| OLD_ODS_AUTHENTICATION_SESSION_KEY.equals(attribute);
	}
}
