/*
 * Resets the password of the user named by "Identifier" in the request JSON and returns the new
 * plain-text password together with a localized message. The audit messages are set to name the
 * identifier before the reset is tried. A permission denial or an unknown user gives an error
 * message and a null Password, and only the denial also fails the audit. A missing identifier and
 * any other exception go to handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonPasswordReset extends JsonAction {

	public static final String URI = "/auth/passwordreset";

	private static final Logger log = LogManager.getLogger(JsonPasswordReset.class);

	private final UserService service = ServiceLocator.getInstance().getUserService();

	private final Audit audit = new Audit(
            "Reset password of user",
            "Cannot reset password of user",
            AuditObjectType.USER,
            AuditOperation.UPDATE);
	
	public JsonPasswordReset() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		HttpServletResponse res = getResponse();

		PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
		audit.setAuthentication(ctx);

		try {
			String identifier = getRequestData().getString("Identifier");
			// A null identifier is rejected before any audit message or service call.
			if( identifier == null ) {
				throw new HubRuntimeException("Identifier must be supplied");
			}
			
			// Both outcome messages name the identifier, so a denied or failed reset is also
			// recorded against that user.
			audit.overrideMessages(
					String.format("Reset password of user '%s'", identifier),
					String.format("Cannot reset password of user '%s'", identifier));

			WebMessage message = null;

			String plaintextPassword = null;


			try {
				// The returned plain-text password is passed unchanged into the response's
				// Password field.
				plaintextPassword = service.resetUserPassword(identifier, null, true, ctx);
				message = new WebMessage(new LocalizableMessage("Password reset for user '{0}'.", new Object[]{identifier}), WebMessage.MESSAGE);
				// The object ID is derived from the identifier with the static
				// Audit.getAuthenticationID, and only after the reset has succeeded.
				audit.setObjectID(Audit.getAuthenticationID(identifier));
				audit.setSuccess();
			} catch (HubPermissionException ex) {
				audit.setFail(ex);
				message = new WebMessage(new LocalizableMessage("You do not have permission to reset user the '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
				log.error("Failed to update user " + identifier, ex);
			} catch (UserNotFoundException ex) {
				message = new WebMessage(new LocalizableMessage("Can not find the user '{0}'.", new Object[]{identifier}), WebMessage.ERROR);
				log.error("Cannot find user " + identifier);
			}

			// The response is written for all three outcomes. Password is null unless the reset
			// succeeded.
			try (JSONWriter json = JSONUtil.createJSONSuccessWriter(res)) {
				json.object();
				JSONUtil.writeJsonMessage(json, message, getLocalizer());
				json.key("Password").value(plaintextPassword);
				json.endObject();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}
}
