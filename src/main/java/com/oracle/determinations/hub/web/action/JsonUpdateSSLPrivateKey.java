/*
 * Handles a JSON request that updates a stored client certificate (private key). It reads the key
 * id, alias and optional key text, and gathers validation errors keyed by field name. The key
 * service is called only when no error was found. The old metadata is fetched before the update,
 * so the audit can name the certificate and record before and after values through
 * updateAuditChanges. On success it writes the updated metadata, validity dates and two flags
 * computed against the current time; otherwise it writes a 400 fault listing each field's
 * localized error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.MalformedKeyException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonUpdateSSLPrivateKey extends JsonAction
{
	public static final String URI = "/dataservice/privatekey/update";

	private static final Logger log = LogManager.getLogger(JsonUpdateSSLPrivateKey.class);

	private final SSLPrivateKeyService service;
	private final Audit audit;

	public JsonUpdateSSLPrivateKey()
	{
		this.service = ServiceLocator.getInstance().getSSLPrivateKeyService();
		// These messages are defaults; submit replaces them with messages that include the
		// certificate's current alias when its old metadata can be found.
		this.audit = new Audit(
			"Updated client certificate",
			"Cannot update client certificate",
			AuditObjectType.CLIENT_CERTIFICATE,
			AuditOperation.UPDATE,
			log);
		setAudit(audit);
	}
		
	/**
	 * Updates a client certificate from the JSON request data.
	 */
	@Override public void submit() throws ServletException, IOException
	{
		final HttpServletRequest request = getRequest();
		final AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

		try
		{
			// check context active
			assertLoggedIn(auth);
			final PermissionContext ctx = new PermissionContext(auth, null);
			
			// get input
			audit.setAuthentication(ctx);
			final JSONObject requestData = getRequestData();
			final HttpServletResponse response = getResponse();
			final HashMap<String,String> errors = new HashMap<String,String>();

			final TimeZone tz = WebUtil.getTimezone(request);
			
			// parse input
			final int keyId = requestData.optInt("KeyId", -1);
			final String keyName = requestData.getString("Alias");
			// The key is optional and may be absent when that field was not changed.
			String privateKeyB64 = requestData.optString("PrivateKey",null); //may not have pass through request if no change to this field
			
			// check keyId is given
			if (keyId < 0)
			{
				// Processing continues after this error, so the metadata lookup and audit object
				// id below still run with -1, but the service is not called because errors is
				// non-empty.
				errors.put("KeyId", localize(new LocalizableMessage("The certificate id was not supplied.")));
			}

			// get existing key name
			SSLCertificateMetadata oldMetaData = Audit.getPrivateKeyMetaData(keyId);
			// When no old metadata is found, the default audit messages stay and
			// updateAuditChanges records nothing.
			if (oldMetaData != null)
			{
				audit.overrideMessages(String.format("Updated client certificate '%s'", oldMetaData.getAlias()),
									   String.format("Cannot update client certificate '%s'", oldMetaData.getAlias()));
			}
			audit.setObjectID(keyId);
			
			// check key name
			try
			{
				SSLPrivateKeyService.validatePrivateKeyName(keyName, "Alias");
			}
			catch (InputValidationException e)
			{
				errors.put("Alias", localize(e.getDisplayableMessage()));
			}

			// An empty or whitespace-only key is passed to the service as null, the same as an
			// omitted field; for example "  " trims to "" and becomes null.
			if (privateKeyB64 != null)
			{
				privateKeyB64 = privateKeyB64.trim();
				if (privateKeyB64.length() == 0)
				{
					privateKeyB64 = null; // no key
				}
			}

			// This stays null unless updatePrivateKey returns normally, and the success branch
			// below runs only in that case.
			SSLCertificateMetadata privateKeyMeta = null;
			
			// save to database
			if (errors.isEmpty())
			{
				try
				{
					// The audit diff uses the metadata returned by the service, so it compares
					// stored values after the update against the old ones. Exceptions other than
					// the three caught here reach the outer catch.
					privateKeyMeta = service.updatePrivateKey(keyId, privateKeyB64, keyName, ctx);
					updateAuditChanges(audit,
									   privateKeyMeta,
									   oldMetaData);
				}
				catch (CertificateAliasException ce)
				{
					errors.put("Alias", localize(new LocalizableMessage("This certificate name is already in the key store.")));
				}
				catch (MalformedKeyException mke)
				{
					errors.put("PrivateKey", localize(new LocalizableMessage("Client certificate not found, or multiple keys found")));
				}
				catch (DuplicateCertificateException dce)
				{
					errors.put("PrivateKey", localize(new LocalizableMessage("This certificate is already in the key store.")));
				}
			}
				
			// Checked again because the service catches above may have added errors.
			if (errors.isEmpty())
			{
				// no errors - success, generate success return data
				final Date currDate = new Date();	
				try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
				{
					writer.object();
					
					// The id echoed back is the request's keyId, not a value read from the
					// returned metadata.
					writer.key("Id").value(keyId);

					writer.key("Alias").value(privateKeyMeta.getAlias());
					writer.key("Issuer").value(privateKeyMeta.getIssuer());
					writer.key("Subject").value(privateKeyMeta.getSubject());
					writer.key("SHA1").value(privateKeyMeta.getSha1Fingerprint());
					writer.key("SHA256").value(privateKeyMeta.getSha256Fingerprint());

					Date validFrom = privateKeyMeta.getValidFrom();
					Date validTo = privateKeyMeta.getValidTo();
					writer.key("ValidFrom").value(JSONUtil.getDateTime(validFrom));
					writer.key("ValidFromFormatted").value(TemplateUtil.formatDate(validFrom, tz));
					writer.key("ValidTo").value(JSONUtil.getDateTime(validTo));
					writer.key("ValidToFormatted").value(TemplateUtil.formatDate(validTo, tz));
						
					// A null date gives false for both flags. For example, a validFrom of tomorrow
					// gives BeforeStart true and AfterEnd false.
					writer.key("BeforeStart").value(validFrom != null && validFrom.after(currDate));
					writer.key("AfterEnd").value(validTo != null && validTo.before(currDate));					 

					writer.endObject();
				}
				// The audit is marked successful only after the response body has been fully
				// written.
				audit.setSuccess();
			}
			else
			{
				// return JSON fault response with errors
				final JSONObject validationErrors = new JSONObject(errors);
				// The fault detail has the shape {"ValidationErrors": {"Alias": "...",
				// "PrivateKey": "..."}}, with one entry per failing field.
				final JSONObject detail = new JSONObject().put("ValidationErrors", validationErrors);
				JSONUtil.writeJsonFault(response,
										localize(new LocalizableMessage("Error updating client certificate")),
										detail,
										JSONUtil.JSON_ERROR_CLIENT,
										HttpServletResponse.SC_BAD_REQUEST);
			}
						
		}
		catch (HubPermissionException ex)
		{
			log.error(ex.getMessage(), ex);
			// A permission failure is logged, recorded as a failed audit and then passed to the
			// shared permission handler.
			audit.setFail(ex);
			handlePermissionsException(ex);
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}
	
	/**
	 * Records the seven tracked fields as old/new pairs. It does nothing when no old metadata was
	 * found, and it expects newMetaData to be non-null, as it is when the service returns.
	 */
	private static void updateAuditChanges(Audit audit,
										   SSLCertificateMetadata newMetaData,
										   SSLCertificateMetadata oldMetaData)
	{
		if (oldMetaData != null)
		{
			audit.recordChange("name", oldMetaData.getAlias(), newMetaData.getAlias());
			audit.recordChange("validFrom", oldMetaData.getValidFrom(), newMetaData.getValidFrom());
			audit.recordChange("validTo", oldMetaData.getValidTo(), newMetaData.getValidTo());
			audit.recordChange("fingerprintSHA256", oldMetaData.getSha256Fingerprint(), newMetaData.getSha256Fingerprint());
			audit.recordChange("fingerprintSHA1", oldMetaData.getSha1Fingerprint(), newMetaData.getSha1Fingerprint());
			audit.recordChange("issuer", oldMetaData.getIssuer(), newMetaData.getIssuer());			
			audit.recordChange("subject", oldMetaData.getSubject(), newMetaData.getSubject());
		}
	}
}
