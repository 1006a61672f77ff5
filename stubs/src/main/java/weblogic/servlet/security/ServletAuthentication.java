/*
 * Stand-in for WebLogic Server's weblogic.servlet.security.ServletAuthentication (the application
 * server is not rebuilt): logs the request's user out through the servlet container.
 */
package weblogic.servlet.security;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ServletAuthentication {

	private ServletAuthentication() {
	}

	/** Logs out the container-authenticated user of the request. */
	public static void logout(HttpServletRequest request) {
		try {
			request.logout();
		} catch (ServletException e) {
			// not authenticated by the container
		}
	}

	/** Invalidates the request's session. */
	public static void invalidateAll(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			try {
				session.invalidate();
			} catch (IllegalStateException e) {
				// already invalidated
			}
		}
	}

	/**
	 * The session cookie goes with the invalidated session: the container issues a new one on the
	 * next request, so nothing is left to do here.
	 */
	public static void killCookie(HttpServletRequest request) {
		invalidateAll(request);
	}
}
