/*
 * Handles a JSON request that uploads a PEM-encoded client private key under an alias. It
 * validates the alias, asks SSLPrivateKeyService to store the key, and replies with the stored
 * certificate's metadata or with per-field validation errors. Errors collect in a map of field
 * name to already-localized text. The service is called only when the alias check passed, and the
 * success body is written only when no error was recorded. The audit is registered in the
 * constructor, given alias-only details before the create call and full certificate details after
 * it, and then marked successful with the certificate id.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.util.text.DateTimeFormatter;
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

public final class JsonCreateSSLPrivateKey extends JsonAction {

    /**
     * The URI.
     */
    public static final String URI = "/dataservice/privatekey/create";
    private static final Logger log = LogManager.getLogger(JsonCreateSSLPrivateKey.class);
    /**
     * The service is looked up once, when the action instance is constructed.
     */
    private final SSLPrivateKeyService service = ServiceLocator.getInstance().getSSLPrivateKeyService();

    private final Audit audit = new Audit("Created client certificate",
            "Cannot create client certificate", AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.CREATE, log);

    public JsonCreateSSLPrivateKey() {
        this.setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletRequest request = getRequest();
        AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
        try {
            // Login is asserted before the permission context exists, so a permission failure here
            // reaches setFail at 404 before setAuthentication has been called.
            assertLoggedIn(auth);
            PermissionContext ctx = new PermissionContext(auth, null);
            audit.setAuthentication(ctx);
            JSONObject requestData = this.getRequestData();
            HttpServletResponse response = this.getResponse();
            HashMap<String, String> errors = new HashMap<>();
            TimeZone tz = WebUtil.getTimezone(request);
            String keyName = requestData.getString("Alias");

            //validate name attribute
            try {
                // The static check reports problems by throwing InputValidationException. Its
                // message is localized at once because this map holds strings rather than
                // LocalizableMessage values.
                SSLPrivateKeyService.validatePrivateKeyName(keyName, "Alias");
            } catch (InputValidationException e) {
                errors.put("Alias", localize(e.getDisplayableMessage()));
            }
            audit.overrideMessages(String.format("Created client certificate '%s'", keyName),
                    String.format("Cannot create client certificate '%s'", keyName));
            // The PEM text is trimmed of surrounding whitespace. It is read even when the alias
            // was rejected, but it is only used if no error was recorded.
            String privateKeyB64 = requestData.getString("PrivateKey").trim();
            SSLCertificateMetadata privateKeyMeta = null;
            if (errors.isEmpty()) {
                try {
                    // Alias-only details are set first so that a failed create still audits the
                    // name. After success they are replaced with the validity, fingerprints,
                    // issuer and subject.
                    audit.overrideDetails(getAuditCreationDetailsForPrivateKey(keyName));
                    privateKeyMeta = service.createPrivateKeyForPEM(privateKeyB64, keyName, ctx);
                    //update private key audit with newly created private key info
                    audit.overrideDetails(getAuditCreationDetailsForPrivateKey(privateKeyMeta));
                    audit.setSuccess(privateKeyMeta.getCertificateId());
                } catch (CertificateAliasException ce) {
                    errors.put("Alias", localize(new LocalizableMessage(
                            "This certificate name is already in the key store.")));
                } catch (MalformedKeyException mke) {
                    errors.put("PrivateKey", localize(new LocalizableMessage(
                            "Client certificate not found, or multiple keys found")));
                } catch (DuplicateCertificateException dce) {
                    errors.put("PrivateKey", localize(new LocalizableMessage(
                            "This certificate is already in the key store.")));
                }
            }

            // An empty map here means the create call at 354 completed, so privateKeyMeta is set
            // for the reads below.
            if (errors.isEmpty()) {
                Date currDate = new Date();
                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                    writer.object();
                    
                    writer.key("Id").value(privateKeyMeta.getCertificateId());
                    writer.key("Alias").value(privateKeyMeta.getAlias());
                    writer.key("Issuer").value(privateKeyMeta.getIssuer());
                    writer.key("Subject").value(privateKeyMeta.getSubject());
                    writer.key("SHA1").value(privateKeyMeta.getSha1Fingerprint());
                    writer.key("SHA256").value(privateKeyMeta.getSha256Fingerprint());                    
                    
                    Date validFrom = privateKeyMeta.getValidFrom();
                    Date validTo = privateKeyMeta.getValidTo();                    
                    // Each validity date is sent twice: once through JSONUtil.getDateTime, and
                    // once formatted for the timezone taken from the request.
                    writer.key("ValidFrom").value( JSONUtil.getDateTime(validFrom) );        
                    writer.key("ValidFromFormatted")
                            .value(TemplateUtil.formatDate( validFrom, tz ));
                    writer.key("ValidTo").value( JSONUtil.getDateTime(validTo) );
                    writer.key("ValidToFormatted")
                            .value(TemplateUtil.formatDate( validTo, tz ));

                    // BeforeStart is true only when validFrom is known and later than now, e.g. a
                    // certificate valid from tomorrow. AfterEnd is true only when validTo is known
                    // and already past. A null date gives false.
                    writer.key("BeforeStart").value( (validFrom != null) && (validFrom.after(currDate)) );
                    writer.key("AfterEnd").value( (validTo != null) && (validTo.before(currDate)) );
                    writer.endObject();
                }
            } else {
                // The map values are already-localized strings, so they go into the fault
                // unchanged, with the client error code and HTTP 400.
                JSONObject validationErrors = new JSONObject(errors);
                JSONObject detail = new JSONObject().put("ValidationErrors", validationErrors);
                JSONUtil.writeJsonFault(response,
                        localize(new LocalizableMessage("Error creating client certificate")),
                        detail, JSONUtil.JSON_ERROR_CLIENT, HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (HubPermissionException ex) {
            log.error(ex.getMessage(), ex);
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }

    }

    /**
     * Builds the details used before the key exists. A null alias is written as "", so the "name"
     * key is always present.
     */
    private static JSONObject getAuditCreationDetailsForPrivateKey(String alias) {
        JSONObject aCertificate = new JSONObject();

        aCertificate.put("name", alias != null ? alias : "");

        return aCertificate;
    }

    /**
     * Builds the audit details for a created private key.
     *
     * @param certMeta the metadata of the created private key
     */
    private static JSONObject getAuditCreationDetailsForPrivateKey(SSLCertificateMetadata certMeta) {
        // The name falls back to "". Every other field is added only when non-null, so unknown
        // values are left out rather than written as null, and dates are formatted as ISO GMT.
        JSONObject aCertificate = new JSONObject();

        aCertificate.put("name", certMeta.getAlias() != null ? certMeta.getAlias() : "");
        if (certMeta.getValidFrom() != null) {
            aCertificate.put("validFrom", DateTimeFormatter.formatISOGMT(certMeta.getValidFrom()));
        }
        if (certMeta.getValidTo() != null) {
            aCertificate.put("validTo", DateTimeFormatter.formatISOGMT(certMeta.getValidTo()));
        }
        if (certMeta.getSha256Fingerprint() != null) {
            aCertificate.put("fingerprintSHA256", certMeta.getSha256Fingerprint());
        }
        if (certMeta.getSha1Fingerprint() != null) {
            aCertificate.put("fingerprintSHA1", certMeta.getSha1Fingerprint());
        }
        if (certMeta.getIssuer() != null) {
            aCertificate.put("issuer", certMeta.getIssuer());
        }
        if (certMeta.getSubject() != null) {
            aCertificate.put("subject", certMeta.getSubject());
        }

        return aCertificate;
    }
}
