/*
 * Handles a JSON login request: it reads username, password, timezone offset and locale from the
 * request body, authenticates through the user service, and on success replaces the session with a
 * fresh authentication token before writing a JSON reply. A missing field or bad credentials
 * produce a JSON body with an "Error" flag and a localized message instead of an HTTP fault.
 * Permission problems and other exceptions go to the inherited handlers. The audit is filled in
 * step by step: first with the typed username, then with the authenticated user. It is marked
 * successful only when no forced password change or expiry warning is pending.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles a login request for a user.
 */
public class JsonLoginAction extends JsonAction {
	private static final Logger log = LogManager.getLogger(JsonLoginAction.class);
	public static final String URI = "/login";
	private final UserService service = ServiceLocator.getInstance().getUserService();
	/**
	 * Generic messages that are replaced per request once a username is known; the constructor
	 * registers this audit with the base action.
	 */
	private final Audit audit = new Audit("Login succeeded by a user", "Login failed for a user", AuditObjectType.USER, AuditOperation.LOGIN);

	public JsonLoginAction() {
		setAudit(audit);
	}
	
	@Override
	public boolean authorize() throws HubPermissionException {
		// Login has to be reachable before any session exists, so authorization always passes.
		return true;
	}
	
	@Override
	public void submit() throws ServletException, IOException {
		log.debug("login called");
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();

		User user = null;
		String retryMessage = null;
		// -1 means no expiry warning; any other value returned by warnPasswordExpire is sent to
		// the client.
		int warnPasswordExpire = -1;
		Locale locale = null;
		String username = null;
		String password = null;
		String tzOffsetText = null;
		String localeString = null;
		try {
			JSONObject loginJson = getRequestData();
			username = loginJson.optString("username", null);
			password = loginJson.optString("password", null);
			tzOffsetText = loginJson.optString("tzoffset", null);
			localeString = loginJson.optString("locale", null);

			// Validate and override the locale if it looks valid.
			if (localeString != null && localeString.trim().length() > 0) {
				// Only "xx" or "xx-YY" forms are accepted, e.g. "fr" gives Locale("fr") and
				// "fr-CA" gives Locale("fr", "CA"); anything else, such as "fr_CA", leaves locale
				// null and the request's locale unchanged.
				if (localeString.matches("[a-z][a-z]")) {
					locale = new Locale(localeString);
				} else if (localeString.matches("[a-z][a-z]-[A-Z][A-Z]")) {
					locale = new Locale(localeString.substring(0, 2), localeString.substring(3, 5));
				}

				if (locale != null) {
					// Applied before any message below is localized, and applied again after the
					// session is replaced.
					WebUtil.setLocale(request, response, locale);
				}
			}

			// Whitespace-only values count as missing; the username is checked before the
			// password, so at most one message is returned.
			if (username == null || username.trim().length() < 1) {
				retryMessage = localize(new LocalizableMessage("User Name required."));
			} else if (password == null || password.trim().length() < 1) {
				retryMessage = localize(new LocalizableMessage("Password required."));
			} else {
				try {
					// Recording the typed username before authenticating lets a failed attempt
					// still be audited against that name.
					audit.setAuthentication(username, Audit.getAuthenticationID(username), false);
					audit.setObjectID(audit.getAuthenticationID());
					audit.overrideMessages(String.format("Login succeeded by user '%s'", username), String.format("Login failed for user '%s'", username));					
					user = service.authenticateAndGetUser(username, password);
					// Once authentication succeeds, the audit switches to the identity from the
					// user record.
					audit.setAuthentication(user);
					audit.setObjectID(audit.getAuthenticationID());

					// Mobile requests also need the "Mobile User" role; without it the thrown
					// HubPermissionException reaches the outer handler even though the credentials
					// were correct.
					if (isMobileContext() && !user.getPermissions().hasRole("Mobile User")) {
						throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
					}
					
					warnPasswordExpire = service.warnPasswordExpire(user.getId());
				} catch (LoginFailedException e) {
					// A locked account gets its own audit message, but the client still sees only
					// the generic "Login failed." text.
					boolean locked = e.getLocked();
					if (locked) {					
						audit.overrideNegativeMessage(String.format("Login failed for user '%s' and user has been locked", username));
					}
					audit.setFail(e.getMessage());
					retryMessage = localize(new LocalizableMessage("Login failed."));
				}
			}
		} catch (HubPermissionException e) {
			audit.setFail(e);
			handlePermissionsException(e);
			return;
		} catch (Exception ex) {
			handleException(ex);
			return;
		}

		// user is non-null only when authentication and the mobile role check both passed.
		if (user != null) {
			try {
				AuthenticationToken auth = AuthenticationToken.makeTokenForUser(user);
				// The old session is dropped before the new token is stored, so the authenticated
				// state lives in a new session.
				WebUtil.invalidateSession(request);
				WebUtil.setAuthenticationToken(request, response, auth);

				// If we forced password change then set force pword change in
				// the session.
				if (auth.isForceChangePassword())
					WebUtil.setForceChangePassword(request, true);
			} catch (Exception e) {
				handleException(e);
				return;
			}

			// Reapplied here because the session was replaced after the first call.
			if (locale != null) {
				WebUtil.setLocale(request, response, locale);
			}

			// The offset sent by the browser's JavaScript is converted by WebUtil before it is
			// stored as the request's timezone.
			if (tzOffsetText != null && tzOffsetText.trim().length() > 0)
				WebUtil.setTimezone(request, WebUtil.getTimezoneOffsetFromJavaScriptOffset(tzOffsetText));

			// On mobile, a forced password change becomes a 401 fault that tells the user to
			// change the password on the Hub.
			if (user.isForceChangePassword() && isMobileContext()) {
				JSONUtil.writeJsonFault(response, new HubPermissionException(new LocalizableMessage("Password needs to be changed on the Hub."), false), getLocalizer(), HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				// Precedence is forced change first, then expiry warning; only a login with
				// neither pending marks the audit successful.
				if (user.isForceChangePassword()) {
					writer.key("changePassword").value(true);
				} else if (warnPasswordExpire != -1) {
					writer.key("warnPasswordExpire").value(warnPasswordExpire);
				} else {
					audit.setSuccess();
				}
				writer.endObject();
			} catch (Exception e) {
				handleException(e);
			}
		} else {
			// Failed logins are still written through the success writer; the client detects
			// failure from the "Error" key.
			try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				writer.key("Error").value(true);
				if (retryMessage != null)
					writer.key("message").value(retryMessage);

				writer.endObject();
			} catch (Exception e) {
				handleException(e);
			}
		}
	}
}
