/*
 * Switches Determinations API access between restricted and anonymous-allowed, based on the
 * AllowAnonymous value in the JSON request. Only "restricted" and "unrestricted" reach the admin
 * check and the config service; any other value produces an error message without changing
 * anything. Every path except a permission failure ends by writing a single JSON message through
 * the success writer. A permission failure returns early through handlePermissionsException. The
 * outer catch handles failures while reading the request or writing the response.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonUpdateWebServiceAPIStatus extends JsonAction
{
	public static final String URI = "/web_service/submit";

	private static final Logger LOGGER = LogManager.getLogger(JsonUpdateWebServiceAPIStatus.class);

	private final ConfigPropertyService service;
	private final Audit audit;
	
	public JsonUpdateWebServiceAPIStatus()
	{
		this.service = ServiceLocator.getInstance().getConfigPropertyService();
		this.audit = new Audit(
			"Updated Determinations API access",
			"Cannot update Determinations API access",
			AuditObjectType.DETERMINATIONS_API_STATUS,
			AuditOperation.UPDATE);
		setAudit(audit);
	}

	@Override public void submit() throws IOException
	{
		LOGGER.debug("submit edit determinations api called");

		// We call this "pageMessage" because eventually we will return
		// this in the writeJsonMessage method.
		WebMessage pageMessage = null;
		try
		{
			final JSONObject request = getRequestData();

			final AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
			audit.setAuthentication(auth);
			final String status = request.getString("AllowAnonymous");

			try
			{
				// The value is checked before the admin check, so a non-admin who sends an invalid
				// value gets the invalid-status message rather than a permission error.
				if ("restricted".equals(status) || "unrestricted".equals(status))
				{
					if (!auth.isAdmin()) 
					{
						throw new HubPermissionException(
							new LocalizableMessage(
								"No permission to edit Determinations API details"));
					}
					
					// The audit detail is true for "unrestricted" and false for "restricted".
					audit.addDetail("allowAnonymousAccess", !status.equals("restricted"));
					PermissionContext ctx = new PermissionContext(auth, auth.getUserName());
					// "restricted" maps to WEB_SERVICE_API_RESTRICTED, and "unrestricted" maps to
					// WEB_SERVICE_API_ALLOW_ANONYMOUS.
					int authKey = status.equals("restricted") ? ConfigPropertyService.WEB_SERVICE_API_RESTRICTED : ConfigPropertyService.WEB_SERVICE_API_ALLOW_ANONYMOUS;
					service.updateWebServiceAPIStatus(authKey, ctx);
					pageMessage = new WebMessage(
						new LocalizableMessage("Determinations API details successfully updated."),
						WebMessage.MESSAGE);
					audit.setSuccess();
				}
				else
				{
					// The {0} placeholder receives the submitted status. The audit is not marked
					// successful on this path.
					pageMessage = new WebMessage(
						new LocalizableMessage("Invalid web service status '{0}'", new Object[]{status}),
						WebMessage.ERROR);
				}
			}
			catch (HubPermissionException e)
			{
				audit.setFail(e);
				handlePermissionsException(e);
				// Returning skips the JSON message writer below, so only the permission handler's
				// response is produced.
				return;
			}
			catch (Exception e)
			{
				LOGGER.error("Failed to update Determinations API details", e);
				// Exceptions that carry a displayable message show that message; all others get
				// the generic failure text.
				if (e instanceof DisplayableMessageException)
				{
					DisplayableMessageException displayE = (DisplayableMessageException)e;
					pageMessage = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
				}
				else
				{
					pageMessage = new WebMessage(
						new LocalizableMessage("Failed to update Determinations API details."),
						WebMessage.ERROR);
					e.printStackTrace();
				}
			}

			final HttpServletResponse response = getResponse();
			// pageMessage is non-null here, because each branch and catch that reaches this point
			// assigns it.
			try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
			{
				writer.object();
				JSONUtil.writeJsonMessage(writer, pageMessage, getLocalizer());                
				writer.endObject();
			}
		}
		catch (Exception ex)
		{
			handleException(ex);
		}
	}
}
