/*
 * Handles a JSON request that deletes a stored custom certificate, which the request body names
 * either by numeric id or by SHA-256 value. The certificate service resolves that key to
 * certificate metadata under the caller's permission context, and the action then deletes the
 * certificate by its id. The Audit object is registered with the base action in the constructor
 * and filled in by submit with the caller, the object id, alias-specific messages and the outcome.
 * A localized success message is written only after the delete returns; a request that matches no
 * certificate gets a client fault instead.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonDeleteX509Certificate extends JsonAction
{
    /**
     * Certificate service taken from the service locator once per action instance; both lookups
     * and the delete go through it.
     */
    private final X509CertificateService service;
    private final Audit                  audit;

    /**
     * Used by submit to log unexpected errors with their stack trace.
     */
    private static final Logger          log  = LogManager.getLogger(JsonDeleteX509Certificate.class);
    public static final String           URI  = "/dataservice/certificate/delete";

    public JsonDeleteX509Certificate()
    {
        this.service = ServiceLocator.getInstance()
                                     .getCertificateService();
        // Generic messages, used until submit knows the certificate alias and overrides them with
        // alias-specific text.
        this.audit = new Audit("Deleted custom certificate",
                               "Cannot delete custom certificate",
                               AuditObjectType.CUSTOM_CERTIFICATE,
                               AuditOperation.DELETE);
        this.setAudit(this.audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletResponse response = this.getResponse();
        // Built from the request's authentication token with a null second argument and passed to
        // every service call, so the lookup and the delete both run as the calling user.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()),
                                                      null);
        this.audit.setAuthentication(ctx);

        try
        {
            JSONObject deleteJson = this.getRequestData();

            SSLCertificateMetadata certificate = null;
            // CertificateId takes precedence, so when both keys are present SHA256 is ignored;
            // when neither is present certificate stays null and the else branch below writes a
            // client fault.
            if (deleteJson.has("CertificateId"))
            {
                int certificateId = deleteJson.optInt("CertificateId");
                certificate = this.service.getCertificateMetadataById(certificateId,
                                                                      ctx);
            }
            else if (deleteJson.has("SHA256"))
            {
                String sha256 = deleteJson.optString("SHA256");
                certificate = this.service.getCertificateMetadataBySHA256(sha256,
                                                                          ctx);
            }

            if (certificate != null)
            {
                // Object id and alias messages are set before the delete so that a failure during
                // deletion is still recorded against this certificate.
                this.audit.setObjectID(certificate.getCertificateId());
                this.audit.overrideMessages(String.format("Deleted custom certificate '%s'",
                                                          certificate.getAlias()),
                                            String.format("Cannot delete custom certificate '%s'",
                                                          certificate.getAlias()));
                // Deletion is always by id, even when the request named the certificate by
                // SHA-256, using the id read from the resolved metadata.
                this.service.deleteCertificateById(certificate.getCertificateId(),
                                                   ctx);

                try(JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {
                    writer.object()
                          .key("Message")
                          .value(localize(new LocalizableMessage("Certificate has been deleted")))
                          .endObject();
                }

                // Success is recorded only after the body is written, so an exception from the
                // delete or the writer leaves it unset.
                this.audit.setSuccess();
            }
            else
                JSONUtil.writeJsonFault(response, localize(new LocalizableMessage("Cannot delete this certificate")), JSONUtil.JSON_ERROR_CLIENT);
        }
        catch (HubPermissionException e)
        {
            // Only permission failures are marked as failed on the audit; other exceptions are
            // logged and passed to the generic handler without a setFail call.
            this.audit.setFail(e);
            handlePermissionsException(e);
        }
        catch (Exception e)
        {
            log.error("error deleting certificate", e);

            handleException(e);
        }
    }
}
