/*
 * Lists the custom X.509 certificate metadata that the logged-in user can see as JSON under a
 * "Certificates" array. submit checks the caller's login through a PermissionContext built from
 * the request token, fetches every certificate's metadata from the certificate service, and writes
 * each certificate's identity, fingerprints and validity dates. Validity times are formatted as
 * date and time in the request's time zone, and the action carries no reference count. The shared
 * Audit object is registered in the constructor and then completed in submit.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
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

public final class JsonListX509Certificates extends JsonAction {

	private static final Logger log = LogManager.getLogger(JsonListX509Certificates.class);

	private final X509CertificateService service = ServiceLocator.getInstance().getCertificateService();

	/**
	 * This instance is passed to setAudit by the constructor and is updated in submit with the
	 * caller and the result.
	 */
	private final Audit audit = new Audit("Read all custom certificates", "Cannot read all custom certificates",
			AuditObjectType.CUSTOM_CERTIFICATE, AuditOperation.READ);
	
	public JsonListX509Certificates() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {
		HttpServletRequest request = getRequest();
		HttpServletResponse response = getResponse();

		AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
		PermissionContext ctx = new PermissionContext(auth, null);
		// Recorded before the login check, so a rejected request is still audited with the caller
		// it came from.
		audit.setAuthentication(ctx);

		try {
			assertLoggedIn(ctx);

			TimeZone tz = WebUtil.getTimezone(request);
			// A single reference time for the whole loop keeps the BeforeStart and AfterEnd flags
			// consistent across all the certificates.
			Date currDate = new Date();

			final List<SSLCertificateMetadata> sslCertificates = service.getAllCertificateMetadata(ctx);
			// The writer is closed by try-with-resources; an empty service result still yields
			// {"Certificates":[]}.
			try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
				writer.object();
				writer.key("Certificates").array();

				for (SSLCertificateMetadata certificate : sslCertificates) {
					Date validFrom = certificate.getValidFrom();
					Date validTo = certificate.getValidTo();

					writer.object();
					writer.key("Id").value(certificate.getCertificateId());
					writer.key("Alias").value(certificate.getAlias());
					writer.key("Issuer").value(certificate.getIssuer());
					writer.key("Subject").value(certificate.getSubject());
					writer.key("SHA1").value(certificate.getSha1Fingerprint());
					writer.key("SHA256").value(certificate.getSha256Fingerprint());
					writer.key("ValidFrom").value(JSONUtil.getDateTime(validFrom));
					// formatDateTime includes the time of day, while the private key listing uses
					// formatDate.
					writer.key("ValidFromFormatted").value(TemplateUtil.formatDateTime(validFrom, tz));
					writer.key("ValidTo").value(JSONUtil.getDateTime(validTo));
					writer.key("ValidToFormatted").value(TemplateUtil.formatDateTime(validTo, tz));
					writer.key("BeforeStart").value(validFrom != null ? validFrom.after(currDate) : false);
					// A missing validFrom becomes 0 instead of null, so a client sorting on this
					// key places undated certificates first.
					writer.key("BeforeStartOrder").value(validFrom == null ? 0 : validFrom.getTime());
					// For example, a validTo of yesterday gives true, meaning the certificate has
					// expired; a null validTo gives false.
					writer.key("AfterEnd").value(validTo != null ? validTo.before(currDate) : false);
					writer.key("AfterEndOrder").value(validTo == null ? 0 : validTo.getTime());
					writer.endObject();
				}
				writer.endArray();
				writer.endObject();
			}

			// Marked successful only after the JSON body has been fully written and the writer
			// closed.
			audit.setSuccess();
		} catch (HubPermissionException ex) {
			audit.setFail(ex);
			log.error("Failed to retrieve certificate list", ex);
			// Here the audit failure is recorded before logging, and the exception then goes to
			// the permission handler.
			handlePermissionsException(ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			// Non-permission errors leave the audit without a setFail call and are routed to the
			// generic handler.
			handleException(ex);
		}
	}
}
