/*
 * Lets a logged-in user change their own password from a JSON body holding oldPassword and
 * newPassword. The user service returns a list of validation errors, and an empty list means
 * success. On success the forced-change flag is cleared and a rebuilt token is stored. Every reply
 * carries one summary message and an internalCode naming the form field the message belongs to.
 * When validation fails, it also carries a ValidationErrors array with one message per error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonPasswordChange extends JsonAction {
	private static final Logger log = LogManager.getLogger(JsonPasswordChange.class);

	public static final String URI = "/users/passwordchange";
	
	private final UserService service = ServiceLocator.getInstance().getUserService();
	private final Audit audit = new Audit("Password changed for user", "Failed to change password of user", AuditObjectType.USER, AuditOperation.UPDATE);

	public JsonPasswordChange() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		log.debug("change password called");
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();
		// auth.getUserName() is used below, so the request must carry an authentication token.
		AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
		WebMessage message = null;
		List<WebMessage> errors = null;
		// Stays empty when the message belongs to no field, as on success.
		String internalCode = "";

		try {
			JSONObject requestData = getRequestData();
			String password = requestData.getString("oldPassword");
			String newPassword = requestData.getString("newPassword");

			PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(request), auth.getUserName());
			audit.setAuthentication(ctx);
			// The user whose password changes is taken from the token, not from the request body.
			errors = service.selfChangePassword(auth.getUserName(), password, newPassword, ctx);

			if (errors.isEmpty()) {
				message = new WebMessage(new LocalizableMessage("Password changed."), WebMessage.MESSAGE);
				audit.overrideMessages(String.format("Password changed for user '%s'", audit.getAuthenticationName()), String.format("Failed to change password of user '%s'", audit.getAuthenticationName()));
				WebUtil.setForceChangePassword(request, false);
				// After the session's force-change flag is cleared, the token is rebuilt from the
				// current one and stored again.
				auth = AuthenticationToken.recreateToken(auth);
				WebUtil.setAuthenticationToken(request, response, auth);
				audit.setObjectID(audit.getAuthenticationID());
                audit.setSuccess();
			} else {
				// Don't show old password inline message when we are sent
				// back a generic error message.
				internalCode = "newPassword";
				message = new WebMessage(new LocalizableMessage("Failed to change password."), WebMessage.ERROR);
			}
		} catch (LoginFailedException e) {
			// This exception maps to the old-password field with a "not correct" message.
			message = new WebMessage(new LocalizableMessage("Old password is not correct."), WebMessage.ERROR);
			internalCode = "oldPassword";
		} catch (HubRuntimeException e) {
			// Unexpected service errors are logged and shown as a generic error on the
			// new-password field; errors stays null, so no ValidationErrors array is written.
			internalCode = "newPassword";
			message = new WebMessage(new LocalizableMessage("Error changing password."), WebMessage.ERROR);
			log.error("error changing password", e);
		}

		// Written for every outcome above, including the caught exceptions, so the client always
		// gets a JSON body.
		try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
			writer.object();
	
			HubLocalizer localizer = getLocalizer();
			JSONUtil.writeJsonMessage(writer, message, localizer);
			writer.key("internalCode").value(internalCode);
	
			// Report all of the errors, each with their own warning.
			if (errors != null && !errors.isEmpty()) {
				writer.key("ValidationErrors");
				writer.array();
				for (Object errObj : errors) {
					// Each entry is cast to Localizable, wrapped as an ERROR message and written
					// as its own object in the array.
					Localizable err = (Localizable) errObj;
					WebMessage valMessage = new WebMessage(err, WebMessage.ERROR);
					writer.object();
					JSONUtil.writeJsonMessage(writer, valMessage, localizer);
					writer.endObject();
				}
				writer.endArray();
			}
	
			writer.endObject();
		} catch (Exception e) {
			handleException(e);
		}
	}
}
