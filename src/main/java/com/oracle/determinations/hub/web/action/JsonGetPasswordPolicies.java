/*
 * Serves the current password policy as JSON, together with the lowest and highest value each
 * setting may take. submit checks that the caller may view password policies. It then loads three
 * PasswordPolicy objects from the config property service: the current settings, the minimum
 * bounds and the maximum bounds. writeFormParams emits one JSON object per setting holding the
 * current value, a range error message and the two bounds. The audit record is registered by the
 * constructor, and submit then attaches the caller and marks success or a permission failure.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Password policies JSON access action.
 */
public final class JsonGetPasswordPolicies extends JsonAction {
	
	private static final Logger log = LogManager.getLogger(JsonGetPasswordPolicies.class);
	
	/**
	 * Relative request path answered by this action.
	 */
	public static final String URI = "/pwd_policies/get";

	private final ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
	private final PermissionService permissions = ServiceLocator.getInstance().getPermissionService();
	
	/**
	 * One audit record per action instance, registered in the constructor and later updated by
	 * submit with the caller and the outcome.
	 */
	private final Audit audit = new Audit("Read password policies", "Cannot read password policies", AuditObjectType.PASSWORD_POLICIES, AuditOperation.READ);

	/**
	 * Creates a new action.
	 */
	public JsonGetPasswordPolicies() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {

		HttpServletResponse response = getResponse();

		try {
			
			// This one context, built from the request's authentication token, is shared by the
			// audit, the permission check and all three policy reads.
			PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
			audit.setAuthentication(ctx);
			// Checked before any policy is read, so a caller without VIEW_PASSWORD_POLICIES
			// reaches the permission handling below and gets no policy data.
			permissions.assertPermission(ctx, SecuredOperation.VIEW_PASSWORD_POLICIES);
			
			// The current settings and the per-setting lower and upper bounds, which
			// writeFormParams pairs field by field.
			PasswordPolicy policy = service.getPasswordPolicy(ctx);
			PasswordPolicy minPolicy = service.getPasswordPolicyMin(ctx);
			PasswordPolicy maxPolicy = service.getPasswordPolicyMax(ctx);

			// try-with-resources closes the writer even if writing throws; every setting is
			// written inside this single top-level object.
			try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();

				writeFormParams(writer, policy, minPolicy, maxPolicy, getLocalizer());

				writer.endObject();
			}
			
			// Reached only when all thirteen settings were written without an exception.
			audit.setSuccess();
			
		} catch (HubPermissionException ex) {
			
			// Permission failures are recorded in the audit before the shared permission handling
			// runs.
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);
			handlePermissionsException(ex);
			
		} catch (Exception ex) {
			
			// Other failures, including errors thrown while writing the response, are logged with
			// their stack trace and passed to the generic handler.
			log.error(ex.getMessage(), ex);
			handleException(ex);
			
		}
	}
	
	/**
	 * Writes thirteen sibling keys into the top-level object the caller has already opened, one
	 * per password setting, each shaped as an object with Value, Error, Min and Max. Every block
	 * has the same three statements: open the Error object, let writeJsonMessage fill it, then
	 * close Error and add the bounds before closing the setting object. A new setting must copy
	 * all three statements, because a missing endObject would nest every later key inside the
	 * wrong object.
	 */
	private static void writeFormParams(JSONWriter writer, PasswordPolicy policy, PasswordPolicy minPolicy, PasswordPolicy maxPolicy, HubLocalizer localizer) {
		
		// The chain stops with Error opened and still empty, so the message call below writes its
		// content into it.
		writer.key("InvalidLogins")
				.object()
					.key("Value").value(policy.getInvalidLogins())
					.key("Error")
						.object();
		// The placeholders take the minPolicy value as {0} and the maxPolicy value as {1}. With
		// bounds 1 and 10 the text reads "Must be a number between 1 and 10". The message is
		// marked as an error and localized through the supplied localizer.
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getInvalidLogins(), maxPolicy.getInvalidLogins()), WebMessage.ERROR), localizer);
		// The first endObject closes Error, and the last one closes the InvalidLogins object after
		// the raw bounds are added.
		writer.endObject()
					.key("Min").value(minPolicy.getInvalidLogins())
					.key("Max").value(maxPolicy.getInvalidLogins())
				.endObject();
		
		writer.key("InvalidLockMinutes")
				.object()
					.key("Value").value(policy.getInvalidLockMinutes())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getInvalidLockMinutes(), maxPolicy.getInvalidLockMinutes()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getInvalidLockMinutes())
					.key("Max").value(maxPolicy.getInvalidLockMinutes())
				.endObject();
		
		writer.key("MaxCharacterOccurrences")
				.object()
					.key("Value").value(policy.getMaxCharacterOccurrences())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMaxCharacterOccurrences(), maxPolicy.getMaxCharacterOccurrences()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMaxCharacterOccurrences())
					.key("Max").value(maxPolicy.getMaxCharacterOccurrences())
				.endObject();
		
		writer.key("MaxCharacterRepetitions")
				.object()
					.key("Value").value(policy.getMaxCharacterRepetitions())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMaxCharacterRepetitions(), maxPolicy.getMaxCharacterRepetitions()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMaxCharacterRepetitions())
					.key("Max").value(maxPolicy.getMaxCharacterRepetitions())
				.endObject();
		
		// The Min* settings are themselves minimum counts, so their Min and Max entries give the
		// allowed range for that minimum.
		writer.key("MinLowercaseChars")
				.object()
					.key("Value").value(policy.getMinLowercaseChars())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMinLowercaseChars(), maxPolicy.getMinLowercaseChars()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMinLowercaseChars())
					.key("Max").value(maxPolicy.getMinLowercaseChars())
				.endObject();
		
		writer.key("MinNumbersAndSpecialChars")
				.object()
					.key("Value").value(policy.getMinNumbersAndSpecialChars())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMinNumbersAndSpecialChars(), maxPolicy.getMinNumbersAndSpecialChars()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMinNumbersAndSpecialChars())
					.key("Max").value(maxPolicy.getMinNumbersAndSpecialChars())
				.endObject();
		
		writer.key("MinPasswordLength")
				.object()
					.key("Value").value(policy.getMinPasswordLength())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMinPasswordLength(), maxPolicy.getMinPasswordLength()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMinPasswordLength())
					.key("Max").value(maxPolicy.getMinPasswordLength())
				.endObject();
		
		writer.key("MinSpecialChars")
				.object()
					.key("Value").value(policy.getMinSpecialChars())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMinSpecialChars(), maxPolicy.getMinSpecialChars()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMinSpecialChars())
					.key("Max").value(maxPolicy.getMinSpecialChars())
				.endObject();
		
		writer.key("MinUppercaseChars")
				.object()
					.key("Value").value(policy.getMinUppercaseChars())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getMinUppercaseChars(), maxPolicy.getMinUppercaseChars()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getMinUppercaseChars())
					.key("Max").value(maxPolicy.getMinUppercaseChars())
				.endObject();
		
		// The day-based settings use the same block shape, with their bounds taken from the same
		// two policies.
		writer.key("PasswordExpireGraceDays")
				.object()
					.key("Value").value(policy.getPasswordExpireGraceDays())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getPasswordExpireGraceDays(), maxPolicy.getPasswordExpireGraceDays()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getPasswordExpireGraceDays())
					.key("Max").value(maxPolicy.getPasswordExpireGraceDays())
				.endObject();
		
		writer.key("PasswordExpireWarnDays")
				.object()
					.key("Value").value(policy.getPasswordExpireWarnDays())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getPasswordExpireWarnDays(), maxPolicy.getPasswordExpireWarnDays()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getPasswordExpireWarnDays())
					.key("Max").value(maxPolicy.getPasswordExpireWarnDays())
				.endObject();
		
		writer.key("PreviousPasswordsNoRepeat")
				.object()
					.key("Value").value(policy.getPreviousPasswordsNoRepeat())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getPreviousPasswordsNoRepeat(), maxPolicy.getPreviousPasswordsNoRepeat()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getPreviousPasswordsNoRepeat())
					.key("Max").value(maxPolicy.getPreviousPasswordsNoRepeat())
				.endObject();
		
		// Last block. The top-level object is still open on return, and submit closes it.
		writer.key("PasswordExpireIntervalDays")
				.object()
					.key("Value").value(policy.getPasswordExpireIntervalDays())
					.key("Error")
						.object();
		JSONUtil.writeJsonMessage(writer, new WebMessage(new LocalizableMessage("Must be a number between {0} and {1}", minPolicy.getPasswordExpireIntervalDays(), maxPolicy.getPasswordExpireIntervalDays()), WebMessage.ERROR), localizer);
		writer.endObject()
					.key("Min").value(minPolicy.getPasswordExpireIntervalDays())
					.key("Max").value(maxPolicy.getPasswordExpireIntervalDays())
				.endObject();
		
	}

}
