/*
 * Holds back cookies until the response body or a redirect begins. setCookie collects cookies by
 * name, so a later cookie with the same name replaces an earlier one. The first call to getWriter,
 * getOutputStream or sendRedirect flushes any cookie-backed session and then the collected
 * cookies. Each of these steps happens at most once, and setCookie throws after the cookies have
 * been written.
 */
package com.oracle.determinations.web.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class OPACloudResponseWrapper  extends HttpServletResponseWrapper {

	private final HttpServletRequest request;
	private boolean cookiesWritten = false;
	private boolean sessionWritten = false;
	private Map<String, SimpleCookie> cookies = new HashMap<String, SimpleCookie>();

	public OPACloudResponseWrapper(HttpServletResponse response, HttpServletRequest request) {
		super(response);
		this.request = request;
	}

	public void setCookie(String name, SimpleCookie c) throws IllegalStateException {
		if (cookiesWritten) {
			throw new IllegalStateException("Cookies already written");
		}
		
		cookies.put(name, c);
	}
	
	@Override
	public void sendRedirect(String location) throws IOException {
		// Cookies are response headers and must be written before the response is committed, which
		// the redirect or body output does.
		finishResponse();
		super.sendRedirect(location);
	}
	
	@Override
	public PrintWriter getWriter() throws IOException {
		finishResponse();
		return super.getWriter();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		finishResponse();
		return super.getOutputStream();
	}
	
	/**
	 * getSession(false) never creates a session; the session's attributes are written before the
	 * collected cookies, and each flag stops its step from repeating.
	 */
	private void finishResponse() {
		if (!sessionWritten && request.getSession(false) instanceof CookieSession) {
			CookieSession session = (CookieSession)request.getSession(false);
			session.writeAttributesToCookie();
			sessionWritten = true;
		}
		
		if (!cookiesWritten) {
			WebUtil.writeCookies(cookies, this);
			cookiesWritten = true;
		}
	}
	
}
