/*
 * Generates a new user password through the user service and returns it as JSON, optionally with
 * the collections in which the caller may create users. submit builds a PermissionContext from the
 * request's authentication token. It reads the AllCollections flag from a JSON body and the long
 * flag from the query string, and records both on the shared audit before generating. A permission
 * failure becomes an error message with a null Password rather than an exception. Any other
 * exception is logged and passed to handleException.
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
	 * Registered with the base action in the constructor; submit sets its authentication and
	 * details on each request.
	 */
	private final Audit audit = new Audit("Password generated", "Cannot generate password", AuditObjectType.PASSWORD, AuditOperation.CREATE, log);

	public JsonPasswordGenerate() {
		super();
		this.setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		final HttpServletResponse response = this.getResponse();
		final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()), null);
		audit.setAuthentication(ctx);

		try {
			WebMessage message = null;
			boolean allCollections = false;
			String plaintextPassword = null;
			// AllCollections stays false unless the request is a JSON post whose body holds that
			// key.
			if (this.isJSONPost()) {
				final JSONObject requestData = this.getRequestData();
				if (requestData.has("AllCollections")) {
					allCollections = requestData.getBoolean("AllCollections");
				}
			}

			// Only the exact value "1" selects the long form; an absent parameter or "true" gives
			// the standard password.
			boolean longPassword = "1".equals(getRequest().getParameter("long"));

			audit.addDetail("allCollections", allCollections);
			audit.addDetail("long", longPassword);

			try {
				plaintextPassword = longPassword
						? service.generateLongUserPassword(ctx)
						: service.generateUserPassword(ctx)
				;
				message = new WebMessage(new LocalizableMessage("Password generated for user."), WebMessage.MESSAGE);
			} catch (final HubPermissionException e) {
				// A permission denial leaves plaintextPassword null, so the response below is
				// still written, with an error message and a null Password.
				message = new WebMessage(new LocalizableMessage("You do not have permission to generate a user password."), WebMessage.ERROR);
				audit.setFail(e);
				log.error("Failed to generate user password.", e);
			}

			try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				JSONUtil.writeJsonMessage(writer, message, this.getLocalizer());
				writer.key("Password").value(plaintextPassword);
				if (allCollections) {
					writer.key("AllCollections");
					// A permission or runtime exception from this lookup is not caught by the
					// inner catch above and goes to the outer handler.
					writeAllCollectionsJson(writer, ctx);
				}
				writer.endObject();
			}
		} catch (final Exception ex) {
			log.error(ex.getMessage(), ex);
			this.handleException(ex);
		}
	}

	private void writeAllCollectionsJson(final JSONWriter writer, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		// Fetches the collections allowed for CREATE_USER under the caller's context; an empty set
		// yields an empty JSON array.
		Set<String> allCollections = ServiceLocator.getInstance().getUserService().getCollectionsForNewObject(SecuredOperation.CREATE_USER, ctx);
		writer.array().values(allCollections).endArray();
	}
}
