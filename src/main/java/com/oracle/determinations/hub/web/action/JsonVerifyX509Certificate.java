/*
 * Parses certificate text posted by a logged-in user who holds the verify-certificate permission,
 * and reports the details of the single certificate found as JSON. The text is turned into bytes
 * and handed to SSLUtils, which returns a list. Only a list of exactly one certificate is
 * accepted, and zero or several certificates produce a client fault that carries the count. For
 * one certificate the metadata is read through the private key service, recorded on the audit and
 * written out with issuer, subject, fingerprints, validity dates and expiry flags. Permission
 * failures are audited as failures, and other exceptions are logged and passed to the shared
 * handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonVerifyX509Certificate extends JsonAction {
    public static final String URI = "/dataservice/certificate/verify";

    private static final Logger log = LogManager.getLogger(JsonVerifyX509Certificate.class);

    private final Audit audit = new Audit(
        "Validated custom certificate",
        "Cannot validate custom certificate",
        AuditObjectType.CUSTOM_CERTIFICATE,
        AuditOperation.VALIDATE,
        log
    );

    public JsonVerifyX509Certificate() {
        super();
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
        try {
            // Login is asserted before the verify-certificate permission is checked, and both must
            // pass before the request body is read.
            assertLoggedIn(auth);
            PermissionContext ctx = new PermissionContext(auth, null);
            audit.setAuthentication(ctx);

            PermissionService permissions = ServiceLocator.getInstance().getPermissionService();
            permissions.assertPermission(ctx, SecuredOperation.VERIFY_CERTIFICATE);

            JSONObject requestData = getRequestData();

            HttpServletResponse response = getResponse();
            TimeZone tz = WebUtil.getTimezone(request);

            // The trimmed text becomes bytes one per character in ISO-8859-1, which leaves ASCII
            // PEM text unchanged.
            String certificateB64 = requestData.getString("Certificate").trim();

            // The whole text goes in as one buffer, and the result lists every certificate
            // SSLUtils finds in it.
            List<X509Certificate> certs =
                SSLUtils.createX509CertsFromBuffers(new ByteBuffer[]{ByteBuffer.wrap(certificateB64.getBytes(StandardCharsets.ISO_8859_1))});
            // The count decides the outcome: 0 gives NoCertificatesFound and 2 or more gives
            // MultipleCertificatesFound, each with the count as its Size argument and status 500.
            // Only a count of 1 continues, and neither fault branch touches the audit.
            if (certs.size() != 1) {
                if (certs.isEmpty()) {
                    final JsonError error = new JsonError("NoCertificatesFound", new Object[]{certs.size()}, new String[]{"Size"});
                    JSONUtil.writeJsonFault(response, "No certificate found", error, JSONUtil.JSON_ERROR_CLIENT, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } else {
                    final JsonError error = new JsonError("MultipleCertificatesFound", new Object[]{certs.size()}, new String[]{"Size"});
                    JSONUtil.writeJsonFault(response, "Multiple certificates found", error, JSONUtil.JSON_ERROR_CLIENT, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } else {
                X509Certificate certificate = certs.get(0);

                Date currDate = new Date();

                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                    SSLCertificateMetadata metadata = new SSLCertificateMetadata();
                    SSLPrivateKeyService.populateMetadataFromCertificate(metadata, certificate);

                    Date validFrom = metadata.getValidFrom();
                    Date validTo = metadata.getValidTo();

                    // The subject is recorded here as well as the issuer, fingerprints and
                    // validity dates.
                    audit.addDetail("subject", metadata.getSubject());
                    audit.addDetail("issuer", metadata.getIssuer());
                    audit.addDetail("fingerprintSHA1", metadata.getSha1Fingerprint());
                    audit.addDetail("fingerprintSHA256", metadata.getSha256Fingerprint());
                    audit.addDetail("validTo", JSONUtil.getDateTime(validTo));
                    audit.addDetail("validFrom", JSONUtil.getDateTime(validFrom));

                    writer.object();

                    // The formatted dates include the time of day, in the timezone taken from the
                    // request. BeforeStart is true only for a start date after now, and AfterEnd
                    // only for an end date before now; a missing date gives false.
                    writer
                        .key("Issuer").value(metadata.getIssuer())
                        .key("Subject").value(metadata.getSubject())
                        .key("SHA1").value(metadata.getSha1Fingerprint())
                        .key("SHA256").value(metadata.getSha256Fingerprint())
                        .key("ValidFrom").value(JSONUtil.getDateTime(validFrom))
                        .key("ValidFromFormatted").value(TemplateUtil.formatDateTime(validFrom, tz))
                        .key("ValidTo").value(JSONUtil.getDateTime(validTo))
                        .key("ValidToFormatted").value(TemplateUtil.formatDateTime(validTo, tz))
                        .key("BeforeStart").value(validFrom!= null && validFrom.after(currDate))
                        .key("AfterEnd").value(validTo != null && validTo.before(currDate));
                    writer.endObject();

                    // Success is recorded inside the writer block, after the JSON object has been
                    // ended.
                    audit.setSuccess();
                }
            }
        } catch (HubPermissionException ex) {
            // Permission failures are audited as failures and logged. Other exceptions are only
            // logged before the shared handler runs.
            audit.setFail(ex);
            log.error(ex.getMessage(), ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
