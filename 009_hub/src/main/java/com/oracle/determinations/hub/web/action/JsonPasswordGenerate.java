/*
 * Generates a password through UserService.generateUserPassword and returns it in plain text as
 * "Password", together with a localized message. When the request is a JSON post with
 * AllCollections set to true, the response also lists the collections in which the caller may
 * create users. A permission failure during generation is turned into an error message and a
 * failed audit, with Password left null. Any other exception ends in handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonPasswordGenerate extends JsonAction {

	public static final String URI = "/users/passwordgenerate";

	private static final Logger log = LogManager.getLogger(JsonPasswordGenerate.class);

	private final UserService service = ServiceLocator.getInstance().getUserService();

	/**
	 * Built with this class's logger. submit records the allCollections flag as a detail.
	 */
	private final Audit audit = new Audit(
	        "Password generated",
	        "Cannot generate password",
	        AuditObjectType.PASSWORD,
	        AuditOperation.CREATE,
	        log);

	public JsonPasswordGenerate() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {

		HttpServletResponse res = getResponse();

		PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
		audit.setAuthentication(ctx);

		try {
		    WebMessage message = null;
            // The flag defaults to false and is read only from JSON posts, so other requests never
            // parse a body.
            boolean allCollections = false;
            String plaintextPassword = null;

            if (isJSONPost()) {
                JSONObject requestData = getRequestData();

                if(requestData.has("AllCollections")) {
                    allCollections = requestData.getBoolean("AllCollections");
                }
            }

            // It is recorded even when false or absent.
            audit.addDetail("allCollections", allCollections);

            // The permission error is caught here so the response still has a message.
            // plaintextPassword stays null, so Password is written as null.
            try {
                plaintextPassword = service.generateUserPassword(ctx);

                message = new WebMessage(new LocalizableMessage("Password generated for user."), 0);
            } catch (HubPermissionException e) {
                message = new WebMessage(new LocalizableMessage("You do not have permission to generate a user password."), 2);
                audit.setFail(e);

                log.error("Failed to generate user password.", e);
            }

            try (JSONWriter json = JSONUtil.createJSONSuccessWriter(res)) {
                json.object();

                JSONUtil.writeJsonMessage(json, message, this.getLocalizer());
                json.key("Password").value(plaintextPassword);

                // The collections array is written after Password. An exception from it reaches
                // the outer catch while the JSON object is still open.
                if(allCollections) {
                    json.key("AllCollections");

                    this.writeAllCollectionsJson(json, ctx);
                }

                json.endObject();
            }
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}

    /**
     * Asks the user service for the collections a new object may go into for SECURED_OPERATION
     * CREATE_USER under ctx, and writes them as one JSON array of strings.
     */
    private void writeAllCollectionsJson(JSONWriter writer, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        final Set<String> allCollections = ServiceLocator.getInstance()
                .getUserService()
                .getCollectionsForNewObject(
                        SecuredOperation.CREATE_USER, ctx);

        writer.array().values(allCollections).endArray();
    }

}
