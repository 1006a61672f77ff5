package com.oracle.determinations.hub.web;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets the AuthenticationToken in the WebUtil
 */
public class MobileTokenFilter implements Filter {
	private static final Logger log = LogManager.getLogger(MobileTokenFilter.class);
	
    public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Always passes the request down the chain. A token from the Authorization header is stored
	 * when resolution succeeds (a session's token is stored already); the actions of this request
	 * then read it through the CSRF cookie paired with it.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
            ServletException {

		try {
			AuthenticationToken token = checkLongTermToken(servletRequest);
			if (token != null && ((HttpServletRequest) servletRequest).getHeader("Authorization") != null) {
				WebUtil.setAuthenticationToken((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, token);
				servletRequest = withCSRFCookie((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
			}
		} catch (LoginTokenExpiredException e) {
			// if the token is wrong treat as not logged in.
		} catch (HubRuntimeException e) {
			// Other failures, including a forced password change and a failed verification, are
			// logged, and the request proceeds without a token.
			log.error("Error checking security token", e);
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {
	}

	/**
	 * The request with the session's CSRF cookie first, as WebUtil.getAuthenticationToken wants it
	 * beside the session.
	 */
	private static HttpServletRequest withCSRFCookie(HttpServletRequest request, HttpServletResponse response) {
		final Cookie csrf = new Cookie(WebUtil.CSRF_COOKIE_NAME, WebUtil.getCSRFToken(request));
		return new HubRequestWrapper(request, response, request.getServletContext()) {
			@Override
			public Cookie[] getCookies() {
				Cookie[] cookies = super.getCookies();
				return Stream.concat(Stream.of(csrf), cookies == null ? Stream.empty() : Stream.of(cookies)).toArray(Cookie[]::new);
			}
		};
	}

	/**
	 * Resolves the authentication token from the Authorization header, or from the
	 * regular web authentication when no such header is present.
	 */
	private AuthenticationToken checkLongTermToken(ServletRequest request) throws LoginTokenExpiredException, HubRuntimeException {
		if (!(request instanceof HttpServletRequest)) {
			log.error("request is not a httpServlet request");
			return null;
		}
		// The whole header value is passed to verifyLongTermToken; no scheme prefix is stripped.
		String token = ((HttpServletRequest) request).getHeader("Authorization");
		if (token == null) {
			// check non-mobile tokens
			return WebUtil.getAuthenticationToken((HttpServletRequest) request);
		}
		AuthenticationEntity authenticatedUser = ServiceLocator.getInstance().getSecurityTokenService().verifyLongTermToken(token);
		if (authenticatedUser != null) {
			if (authenticatedUser.isUser()) {
				// A user flagged to change password is refused even when the token is valid.
				if (((User) authenticatedUser).isForceChangePassword()) {
					throw new HubRuntimeException("user must change password");
				}
			}
			return AuthenticationToken.makeTokenForUser(authenticatedUser);
		} else {
			throw new HubRuntimeException("user not authenticated");
		}
	}

}
