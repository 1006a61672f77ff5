/*
 * Inspects a PEM private key chain posted by a logged-in user who holds the verify-private-key
 * permission, and returns the details of its certificate as JSON. The key text is loaded into a
 * keystore under a fixed alias, a friendly name is taken from its bag attributes when present, and
 * certificate metadata is read through the private key service. The response gives issuer,
 * subject, fingerprints, validity dates in raw form and in the caller's timezone, and flags for a
 * certificate that is not yet valid or has expired. A key that cannot be loaded gives a
 * PrivateKeyNotFound fault, permission failures are audited as failures, and other exceptions go
 * to the shared handler.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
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
import com.oracle.determinations.util.text.HTMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonVerifySSLPrivateKey extends JsonAction {
    public static final String URI = "/dataservice/privatekey/verify";

    private static final Logger log = LogManager.getLogger(JsonVerifySSLPrivateKey.class);

    /**
     * The audit is registered with the base class in the constructor and collects the certificate
     * details added further down.
     */
    private final Audit audit = new Audit(
        "Validated client certificate",
        "Cannot validate client certificate",
        AuditObjectType.CLIENT_CERTIFICATE,
        AuditOperation.VALIDATE,
        log
    );

    public JsonVerifySSLPrivateKey() {
        super();
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
        try {
            // Login is asserted first, then the specific permission is checked, so both must pass
            // before the request body is read.
            assertLoggedIn(auth);
            PermissionContext ctx = new PermissionContext(auth, null);
            audit.setAuthentication(ctx);

            PermissionService permissions = ServiceLocator.getInstance().getPermissionService();
            permissions.assertPermission(ctx, SecuredOperation.VERIFY_PRIVATE_KEY);

            JSONObject requestData = getRequestData();

            HttpServletResponse response = getResponse();
            TimeZone tz = WebUtil.getTimezone(request);

            // The trimmed text is used twice: once for the keystore and again for the bag
            // attributes. ISO-8859-1 maps each character to one byte, so ASCII PEM text passes
            // through unchanged.
            final String privateKeyB64 = requestData.getString("PrivateKey").trim();

            KeyStore keyStore = null;
            try {
                // The alias private-key given here is the one used below to fetch the certificate,
                // so the two strings must match.
                keyStore = EncoderFactory.loadPrivateKeyChainFromPEM(
                    new ByteArrayInputStream(privateKeyB64.getBytes(StandardCharsets.ISO_8859_1)),
                    "private-key"
                );
            } catch (HubEncodingException ex) {
                // private key not found or cannot be parsed
            }

            // A parse failure is swallowed above and shows up here as a null keystore. The client
            // then gets a fault with status 500, and the audit is not marked successful on this
            // path.
            if (keyStore == null) {
                final JsonError error = new JsonError("PrivateKeyNotFound");
                JSONUtil.writeJsonFault(response, "Client certificate not found", error, JSONUtil.JSON_ERROR_CLIENT, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } else {
                String alias = null;
                try {
                    // The friendly name is optional. If parsing the bag attributes throws
                    // IOException, or there is no friendlyName entry, Alias is left out of both
                    // the audit and the response.
                    Map<String, String> bagAttributes = SSLUtils.parseBagAttributes(privateKeyB64);
                    alias = bagAttributes.get("friendlyName");
                    if (alias != null) {
                        // The name is sanitised and its whitespace normalised, then it is cut to
                        // 80 characters, e.g. a 100-character name keeps only its first 80.
                        alias = WebUtil.sanitiseText(alias);
                        alias = HTMLUtils.normalizeWhitespace(alias);
                        if (alias.length() > 80) {
                            alias = alias.substring(0, 80);
                        }
                    }
                } catch (IOException ex) {
                    // No friendly name
                }

                Date currDate = new Date();

                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                    X509Certificate certificate = (X509Certificate)keyStore.getCertificate("private-key");

                    SSLCertificateMetadata metadata = new SSLCertificateMetadata();
                    SSLPrivateKeyService.populateMetadataFromCertificate(metadata, certificate);

                    Date validFrom = metadata.getValidFrom();
                    Date validTo = metadata.getValidTo();

                    if (alias != null){
                        audit.addDetail("alias", alias);
                    }
                    audit.addDetail("issuer", metadata.getIssuer());
                    audit.addDetail("fingerprintSHA1", metadata.getSha1Fingerprint());
                    audit.addDetail("fingerprintSHA256", metadata.getSha256Fingerprint());
                    audit.addDetail("validTo", JSONUtil.getDateTime(validTo));
                    audit.addDetail("validFrom", JSONUtil.getDateTime(validFrom));

                    writer.object();
                    if (alias != null) {
                        writer.key("Alias").value(alias);
                    }
                    // BeforeStart is true only when a start date exists and lies after now.
                    // AfterEnd is true only when an end date exists and lies before now, so a
                    // missing date sets neither flag. The formatted values show the date alone, in
                    // the timezone taken from the request.
                    writer
                        .key("Issuer").value(metadata.getIssuer())
                        .key("Subject").value(metadata.getSubject())
                        .key("SHA1").value(metadata.getSha1Fingerprint())
                        .key("SHA256").value(metadata.getSha256Fingerprint())
                        .key("ValidFrom").value(JSONUtil.getDateTime(validFrom))
                        .key("ValidFromFormatted").value(TemplateUtil.formatDate(validFrom, tz))
                        .key("ValidTo").value(JSONUtil.getDateTime(validTo))
                        .key("ValidToFormatted").value(TemplateUtil.formatDate(validTo, tz))
                        .key("BeforeStart").value(validFrom!= null && validFrom.after(currDate))
                        .key("AfterEnd").value(validTo != null && validTo.before(currDate));
                    writer.endObject();
                }

                // Success is recorded only after the writer block has closed the response.
                audit.setSuccess();
            }
        } catch (HubPermissionException ex) {
            // Permission failures are logged and audited as failures before the shared permission
            // handler runs. Other exceptions are logged and handed on without setting the audit
            // outcome.
            log.error(ex.getMessage(), ex);
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
