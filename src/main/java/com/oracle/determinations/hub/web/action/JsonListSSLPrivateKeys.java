/*
 * Lists the private key metadata that the logged-in user can see as one JSON document of the form
 * {"PrivateKeys":[...]}, with one object per key giving its identity, fingerprints and validity
 * window. submit builds a permission context from the request's authentication token and checks
 * it, then reads the metadata from the key service and streams each entry through a JSONWriter.
 * The same Audit instance is registered in the constructor and marked with the caller and then
 * success or failure during submit.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonListSSLPrivateKeys extends JsonAction {

	private static final Logger log = LogManager.getLogger(JsonListSSLPrivateKeys.class);
	
	private final SSLPrivateKeyService service = ServiceLocator.getInstance().getSSLPrivateKeyService();

	/**
	 * One Audit object per action instance; the constructor hands it to setAudit, and submit later
	 * records the caller and the outcome on this same object.
	 */
	private final Audit audit = new Audit("Read all client certificates", "Cannot read all client certificates",
			AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ);
	
	public JsonListSSLPrivateKeys() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();

		AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
		PermissionContext ctx = new PermissionContext(auth, null);
		// Set before the try block, so the audit already carries the caller even when
		// assertLoggedIn throws a permission exception.
		audit.setAuthentication(ctx);

		try {
			assertLoggedIn(ctx);

			TimeZone tz = WebUtil.getTimezone(request);
			// Taken once, so every key in the list is judged against the same instant rather than
			// a clock that moves while the loop runs.
			Date currDate = new Date();

			final List<SSLCertificateMetadata> sslPrivateKeys = service.getAllPrivateKeyMetadata(ctx);
			// Try-with-resources closes the writer before audit.setSuccess runs, including when
			// the list is empty and only {"PrivateKeys":[]} is written.
			try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				writer.key("PrivateKeys").array();

				for (SSLCertificateMetadata privateKeyMeta : sslPrivateKeys) {
					Date validFrom = privateKeyMeta.getValidFrom();
					Date validTo = privateKeyMeta.getValidTo();

					writer.object();
					writer.key("Id").value(privateKeyMeta.getCertificateId());
					writer.key("Alias").value(privateKeyMeta.getAlias());
					writer.key("Issuer").value(privateKeyMeta.getIssuer());
					writer.key("Subject").value(privateKeyMeta.getSubject());
					writer.key("SHA1").value(privateKeyMeta.getSha1Fingerprint());
					writer.key("SHA256").value(privateKeyMeta.getSha256Fingerprint());
					writer.key("ValidFrom").value(JSONUtil.getDateTime(validFrom));
					writer.key("ValidFromFormatted").value(TemplateUtil.formatDate(validFrom, tz));
					writer.key("ValidTo").value(JSONUtil.getDateTime(validTo));
					writer.key("ValidToFormatted").value(TemplateUtil.formatDate(validTo, tz));
					// True only for a key that is not yet valid; for example, a validFrom of
					// tomorrow gives true, and a missing validFrom gives false.
					writer.key("BeforeStart").value(validFrom != null ? validFrom.after(currDate) : false);
					// Sort key for the client: epoch milliseconds, or 0 when the date is missing,
					// so undated keys sort before all dated ones in ascending order.
					writer.key("BeforeStartOrder").value(validFrom == null ? 0 : validFrom.getTime());
					writer.key("AfterEnd").value(validTo != null ? validTo.before(currDate) : false);
					writer.key("AfterEndOrder").value(validTo == null ? 0 : validTo.getTime());
					writer.key("ReferenceCount").value(privateKeyMeta.getReferenceCount());
					writer.endObject();
				}
				writer.endArray();
				writer.endObject();
			}

			// Reached only if the lookup and the whole JSON body finished without throwing.
			audit.setSuccess();
		} catch (HubPermissionException ex) {
			log.error("Failed to retrieve client certificate list", ex);
			audit.setFail(ex);
			// Permission failures are logged, marked as failed on the audit, and then passed to
			// the JsonAction permission handler.
			handlePermissionsException(ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// Any other exception is logged and handed to the generic handler, and it does not
			// call setFail on the audit.
			handleException(ex);
		}
	}
}
