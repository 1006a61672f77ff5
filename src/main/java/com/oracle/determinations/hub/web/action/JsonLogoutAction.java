/*
 * Logs out the current user. Before anything is cleared, the audit takes the caller's identity
 * from the request and uses it for the object ID and, when there is a name, for user-specific
 * messages. With identity management set to EXTERNAL_APP_SERVER, logoff is handed to the
 * application server helper. Otherwise the session is invalidated and the CSRF token cookie
 * destroyed. Either way the auth user cookie is cleared, the audit is marked successful and the
 * response message is "logout OK".
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.util.WeblogicWebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonLogoutAction extends JsonAction {

	private static final Logger log = LogManager.getLogger(JsonLogoutAction.class);

	public static final String URI = "/logout";

	private final Audit audit = new Audit(
			"Logout succeeded by a user",
			"Logout failed for a user",
			AuditObjectType.USER,
			AuditOperation.LOGOUT);

	public JsonLogoutAction() {
		setAudit(audit);
	}

	/**
	 * No permission check applies, so even an unauthorized caller reaches submit.
	 */
	@Override
	public boolean authorize() throws HubPermissionException {
		// everybody can log out
		return true;
	}

	@Override
	public void submit() throws ServletException, IOException {
		log.debug("logout called");

		HttpServletRequest req = getRequest();
		HttpServletResponse res = getResponse();
		IdentityManagementService idmService = ServiceLocator.getInstance().getIdentityManagementService();

		// This runs before logout clears anything, so the identity is still available. The object
		// of the audit is the user's own authentication ID.
		audit.setAuthentication(req);
		audit.setObjectID(audit.getAuthenticationID());

		String userName = audit.getAuthenticationName();
		// When the name is null or empty, the generic constructor messages stay in place.
		if (userName != null && userName.length() > 0) {
			audit.overrideMessages(
					String.format("Logout succeeded by user '%s'",userName),
					String.format("Logout failed for user '%s'", userName)
			);
		}

		try {

			if (idmService.getIdentityManagement() == IdentityManagement.EXTERNAL_APP_SERVER) {
				// log out from app server
				WeblogicWebUtil.doExternalLogoff(req);
				audit.addDetail("identity management", "external application server");
			} else {
				WebUtil.invalidateSession(req);
				WebUtil.destroyCSRFTokenCookie(req, res);
			}
			// This step runs on both branches.
			WebUtil.clearAuthUserCookie(req, res);

			// auth token was cleared:
			audit.setSuccess();

			try (JSONWriter json = JSONUtil.createJSONSuccessWriter(res)) {
				json.object();
				json.key("message").value("logout OK");
				json.endObject();
			}

		} catch (Exception ex) {
			// If logoff, cookie clearing or writing fails before setSuccess, the audit is never
			// marked successful.
			handleException(ex);
		}
	}
}
