/*
 * Bridges WebLogic container security with hub authentication. Logoff clears the container's login
 * state and the HTTP session, while createTokenFromExternalIdentity maps the container's current
 * subject to a hub user and stores the resulting token through WebUtil.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;

import java.util.Locale;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;
import weblogic.servlet.security.ServletAuthentication;

public final class WeblogicWebUtil {
	private static final Logger log = LogManager.getLogger(WeblogicWebUtil.class);

	public static void doExternalLogoff(final HttpServletRequest request) {
		log.debug("Killing all session information");
		ServletAuthentication.logout(request);
		ServletAuthentication.invalidateAll(request);
		ServletAuthentication.killCookie(request);
		// getSession(false) avoids creating a session just to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	public static AuthenticationToken createTokenFromExternalIdentity(final HttpServletRequest request,
			final HttpServletResponse response) throws HubRuntimeException {

		AuthenticationToken token = null;
		Subject s = Security.getCurrentSubject();
		// No subject or an anonymous one returns null and stores nothing.
		if (s != null && !SubjectUtils.isUserAnonymous(s)) {
			String userName = SubjectUtils.getUsername(s);

			UserService userService = ServiceLocator.getInstance().getUserService();
			try {
				AuthenticationEntity user = userService.getUserForExternalLogin(userName,
						PermissionContext.getInternalSystemPermissionContext());
				// A container login carries no idtoken, so null is passed; the initial locale is
				// set only for users the hub knows.
				token = AuthenticationToken.makeTokenForExternalUser(user, null);
				Locale locale = WebUtil.getInitialLocaleFromRequest(request);
				if (locale != null) {
					WebUtil.setLocale(request, response, locale);
				}
			} catch (UserNotFoundException e) {
				// A user the container authenticated but the hub does not know still gets a token,
				// for an unknown external user.
				token = AuthenticationToken.makeTokenForUnknownExternalAuthUser(userName);
			} catch (HubPermissionException e) {
				throw new HubRuntimeException("Permissions Exception getting user");
			}

			// The token is stored for both known and unknown users before being returned.
			WebUtil.setAuthenticationToken(request, response, token);
		}
		return token;
	}
}
