/*
 * Lets the signed-in user change their own password: it reads CurrentPassword and NewPassword from
 * the request JSON and passes them to UserService.selfChangePassword under the user's name. An
 * empty error list counts as success. In that case the audit gets messages naming the user, and a
 * recreated authentication token replaces the request's one before the audit is marked successful.
 * A wrong old password, a HubRuntimeException or validation errors all produce an error message
 * instead. The JSON response always carries the message, any ValidationErrors and the
 * RedirectToLoginPage flag.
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

    /**
     * This audit is built without a logger. Its generic messages are replaced with ones naming the
     * user only when the change succeeds.
     */
    private final Audit audit = new Audit(
    		"Password changed for user",
    		"Failed to change password of user",
    		AuditObjectType.USER,
    		AuditOperation.UPDATE);

    public JsonPasswordChange() {
    	setAudit(audit);
	}

	@Override
    public void submit() throws ServletException, IOException {

		log.debug("change password called");

		HttpServletRequest req = getRequest();
		HttpServletResponse res = getResponse();
		AuthenticationToken auth = WebUtil.getAuthenticationToken(req);

        WebMessage message = null;
        List<WebMessage> errors = null;
        boolean redirectToLoginPage = false;

		try {
            JSONObject data = getRequestData();

			String password = data.getString("CurrentPassword");
			String newPassword = data.getString("NewPassword");

	        // The permission context and the service call both use the user name from the
	        // request's authentication token.
	        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(req), auth.getUserName());
	        audit.setAuthentication(ctx);

	        // The return value is the list of validation errors. A wrong current password is
	        // signalled by LoginFailedException instead.
	        errors = service.selfChangePassword(auth.getUserName(), password, newPassword, ctx);

	        if (errors.isEmpty()) {
	        	message = new WebMessage(new LocalizableMessage("Password changed."), 0);
	        	audit.overrideMessages(
	        			String.format("Password changed for user '%s'", audit.getAuthenticationName()),
	        			String.format("Failed to change password of user '%s'", audit.getAuthenticationName()));
	        	// After a successful change, a new token is built from the old one and set on the
	        	// request and response.
	        	auth = AuthenticationToken.recreateToken(auth);
	            WebUtil.setAuthenticationToken(req, res, auth);
	        	// Now the audit can use the new authentication ID for the changed user
	        	audit.setObjectID(audit.getAuthenticationID());
	        	audit.setSuccess();
	        } else {
	        	// When the list is not empty, this generic failure message is sent together with
	        	// each error in ValidationErrors.
	        	message = new WebMessage(new LocalizableMessage("Failed to change password."), 2);
	        }
		} catch (LoginFailedException ex) {
			message = new WebMessage(new LocalizableMessage("Old password is not correct."), 2);
		} catch (HubRuntimeException ex) {
			message = new WebMessage(new LocalizableMessage("Error changing password."), 2);
			log.error("error changing password", ex);
		}

        // The response is written on every path that reaches here. errors stays null when an
        // exception came before selfChangePassword returned, so then no ValidationErrors key is
        // written.
        try (JSONWriter json = JSONUtil.createJSONSuccessWriter(res)) {
            json.object();
            HubLocalizer localizer = getLocalizer();
            JSONUtil.writeJsonMessage(json, message, localizer);
            if( errors != null && !errors.isEmpty()) {
	            json.key("ValidationErrors");
                json.array();
	            for( Object errObj : errors ) {
	            	// Each error is written as its own object and uses the same message level as
	            	// the failure message.
	            	Localizable err = (Localizable)errObj;
                    WebMessage valMessage = new WebMessage(err, 2);
                    json.object();
                    JSONUtil.writeJsonMessage(json, valMessage, localizer);
                    json.endObject();
                }
                json.endArray();
            }
            json.key("RedirectToLoginPage").value(redirectToLoginPage);
            json.endObject();
        } catch (Exception ex) {
            // Only failures while writing the response reach handleException.
            handleException(ex);
        }
    }
}
