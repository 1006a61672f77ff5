/*
 * Looks up the metadata of one client certificate and returns it as JSON. The caller only has to
 * be logged in. The certificate is found by KeyId, otherwise by SHA256, otherwise by Alias from
 * the request data, and the first key present wins. The audit record is adjusted as the lookup
 * proceeds so that its messages or details carry the id, fingerprint or alias. The response gives
 * identity, fingerprints, validity dates in raw and request-timezone form, flags for not yet valid
 * or expired, and the reference count.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CertificateNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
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

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action returning the metadata information about a client certificate.
 */
public final class JsonGetSSLPrivateKey extends JsonAction {

	private static final Logger log = LogManager.getLogger(JsonGetSSLPrivateKey.class);
	private final SSLPrivateKeyService service = ServiceLocator.getInstance().getSSLPrivateKeyService();
	private final Audit audit = new Audit("Read client certificate", "Cannot read client certificate", AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ);

	/**
	 * Creates a new JsonGetSSLPrivateKey action.
	 */
	public JsonGetSSLPrivateKey() {
		setAudit(audit);
	}

	@Override
	public void submit() throws ServletException, IOException {

		// The context is built outside the try, so the audit already knows the caller if any later
		// step fails.
		HttpServletRequest request = getRequest();
		AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
		PermissionContext ctx = new PermissionContext(auth, null);
		audit.setAuthentication(ctx);

		HttpServletResponse response = getResponse();

		try {
			SSLCertificateMetadata privateKeyMeta;

			// Only a login is asserted here; no specific permission is checked before the metadata
			// is read.
			assertLoggedIn(ctx);

			JSONObject requestData = getRequestData();
			TimeZone tz = WebUtil.getTimezone(request);

			// Precedence is KeyId, then SHA256, then Alias, so a request carrying both KeyId and
			// Alias is looked up by id only.
			if (requestData.has("KeyId")) {
				int certificateId = requestData.optInt("KeyId");
				// The messages name the id first so that a failed lookup is audited with it. They
				// are replaced with alias-based messages once the certificate is found.
				audit.overrideMessages(String.format("Read client certificate with id %d", certificateId), String.format("Cannot read client certificate with id %d", certificateId));
				privateKeyMeta = service.getPrivateKeyMetadataById(certificateId, ctx);

				// A null result means no certificate has that id. It becomes a not-found exception
				// carrying the id and the field name KeyId.
				if (privateKeyMeta == null) {
					throw new CertificateNotFoundException("Unable to find client certificate", Integer.toString(certificateId), "KeyId");
				}

				audit.overrideMessages(String.format("Read client certificate '%s'", privateKeyMeta.getAlias()), String.format("Cannot read client certificate '%s'", privateKeyMeta.getAlias()));
				audit.setObjectID(privateKeyMeta.getCertificateId());

			} else if (requestData.has("SHA256")) {
				String sha256 = requestData.optString("SHA256");
				// Until the alias is known, the fingerprint is kept in the audit details rather
				// than in the messages.
				audit.addDetail("sha256", sha256);

				privateKeyMeta = service.getPrivateKeyMetadataBySHA256(sha256, ctx);
				if (privateKeyMeta == null) {
					throw new CertificateNotFoundException("Unable to find private key", sha256, "SHA256");
				}

				audit.overrideMessages(String.format("Read client certificate '%s'", privateKeyMeta.getAlias()), String.format("Cannot read client certificate '%s'", privateKeyMeta.getAlias()));
				audit.setObjectID(privateKeyMeta.getCertificateId());

			} else if (requestData.has("Alias")) {
				String alias = requestData.optString("Alias");
				// The alias is known before the lookup, so the messages are set once here and not
				// replaced.
				audit.overrideMessages(String.format("Read client certificate '%s'", alias), String.format("Cannot read client certificate '%s'", alias));

				privateKeyMeta = service.getPrivateKeyMetadataByAlias(alias, ctx);
				if (privateKeyMeta == null) {
					throw new CertificateNotFoundException("Unable to find client certificate", alias, "Alias");
				}

				audit.setObjectID(privateKeyMeta.getCertificateId());
			} else {
				// Reached when none of the three keys is present; the exception carries no value
				// or field name.
				throw new CertificateNotFoundException("Unable to find certificate name or fingerprint");
			}

			// Success is recorded as soon as the metadata is found, before any output is written.
			audit.setSuccess();

			// A single clock reading is used for both validity flags, so the two flags agree with
			// each other.
			Date currDate = new Date();
			try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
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
				// A null date makes its flag false. For example, a validTo of yesterday makes
				// AfterEnd true, and a validFrom of tomorrow makes BeforeStart true.
				writer.key("BeforeStart").value((validFrom != null) && validFrom.after(currDate));
				writer.key("AfterEnd").value((validTo != null) && validTo.before(currDate));
				writer.key("ReferenceCount").value(privateKeyMeta.getReferenceCount());
				writer.endObject();
			}

		} catch (HubPermissionException ex) {
			// Permission failures are logged with a fixed message, recorded as an audit failure,
			// then passed to the shared handler.
			log.error("Failed to retrieve certificate information", ex);
			audit.setFail(ex);

			handlePermissionsException(ex);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}

}
