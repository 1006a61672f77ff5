/*
 * Exposes one stored custom root certificate as a REST item, showing its alias and certificate
 * text along with read-only metadata such as validity dates, fingerprints, issuer and subject. The
 * metadata comes from the SSLCertificateMetadata passed in when the item is built. Static
 * initialisation builds the descriptor, adds the eight properties to it and then sets which of
 * them each HTTP method requires. GET values come from getPropertyValue. PATCH hands parsing,
 * change auditing and the update to static helpers in SSLCertificatesV12_2_12, then re-reads the
 * item under its possibly new alias. DELETE removes the certificate by id through the certificate
 * service. Both write paths record audits on the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.oracle.determinations.web.rest.Property.Type.DATETIME;
import static com.oracle.determinations.web.rest.Property.Type.STRING;
import static com.oracle.determinations.web.rest.RESTRequest.Method.DELETE;
import static com.oracle.determinations.web.rest.RESTRequest.Method.GET;
import static com.oracle.determinations.web.rest.RESTRequest.Method.PATCH;
import static com.oracle.determinations.web.rest.RESTRequest.Method.POST;
import static com.oracle.determinations.web.rest.RESTRequest.Method.PUT;

/**
 * Class to manage the SSLcertificate
 *
 */
public final class SSLCertificateV12_2_12 extends SingularResource {

    private static final Logger log = LogManager.getLogger(SSLCertificateV12_2_12.class);

    static final String SSL_CERTIFICATE = "sslcertificate";
    static final String CATALOG_SSL_CERTIFICATE = "SSL-certificate";
    /**
     * Starts from the default item response codes and adds a 409 for PATCH, documenting the
     * conflict when a patch would duplicate an existing name or certificate.
     */
    static final Map<Method, Map<String, String>> RESPONSE_MAP =
            ResponseUtils.defaultCollectionItemResponseMethods()
                    .addResponseCode(PATCH, 409, "A duplicate name or certificate is already present.")
                    .build();



    /**
     * The singular resource descriptor, containing information about types and properties associated with this
     * resource.
     */
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
            SSL_CERTIFICATE,
            CATALOG_SSL_CERTIFICATE,
            "An SSL custom root certificate",
            Collections.emptyMap(),
            Collections.emptyMap(),
            "name", EnumSet.of(GET, PATCH, DELETE),
            RESPONSE_MAP
    );

    /**
     * These names serve both as the descriptor property names and as the case labels in
     * getPropertyValue, so they must stay compile-time constants, and the two uses must match or a
     * property falls through to the default error.
     */
    static final String STR_NAME                 = "name";

    static final String STR_CERTIFICATE          = "certificate";
    static final String STR_VALID_FROM           = "validFrom";
    static final String STR_VALID_TO             = "validTo";
    static final String STR_FINGERPRINT_SHA256   = "fingerprintSHA256";
    static final String STR_FINGERPRINT_SHA1     = "fingerprintSHA1";
    static final String STR_ISSUER               = "issuer";
    static final String STR_SUBJECT              = "subject";


    /**
     * name
     *
     * The certificate alias.
     */
    static final Property NAME = DESCRIPTOR.addBasicProperty(
            STR_NAME,
            STRING,
            "The certificate name.",
            PropertyAttribute.Required
    );



    /**
     * certificate
     *
     * The certificate data, which starts with
     * "-----BEGIN CERTIFICATE-----" and ends with "-----END CERTIFICATE-----".
     */
    static final Property CERTIFICATE = DESCRIPTOR.addBasicProperty(
            STR_CERTIFICATE,
            STRING,
            "The certificate data, starting with -----BEGIN CERTIFICATE----- and ending with -----END CERTIFICATE-----.",
            PropertyAttribute.Required
    );

    /**
     * fingerprintSHA256
     *
     * The certificate SHA-256 fingerprint, as a hexadecimal-encoded, colon separated value.
     */
    static final Property FINGERPRINT_SHA256 = DESCRIPTOR.addBasicProperty(
            STR_FINGERPRINT_SHA256,
            STRING,
            "The certificate SHA-256 fingerprint, as a hexadecimal-encoded, colon separated value.",
            PropertyAttribute.ReadOnly
    );
    /**
     * fingerprintSHA1
     *
     * The certificate SHA-1 fingerprint, as a hexadecimal-encoded, colon separated value.
     */
    static final Property FINGERPRINT_SHA1 = DESCRIPTOR.addBasicProperty(
            STR_FINGERPRINT_SHA1,
            STRING,
            "The certificate SHA-1 fingerprint, as a hexadecimal-encoded, colon separated value.",
            PropertyAttribute.ReadOnly
    );

    /**
     * validFrom
     *
     * DateTime: The valid from date for the loaded certificate
     */
    static final Property VALID_FROM = DESCRIPTOR.addBasicProperty(
            STR_VALID_FROM,
            DATETIME,
            "The date and time this certificate is valid from.",
            PropertyAttribute.ReadOnly
    );

    /**
     * validTo
     *
     * DateTime: The valid to date for the loaded certificate
     */
    static final Property VALID_TO = DESCRIPTOR.addBasicProperty(
            STR_VALID_TO,
            DATETIME,
            "The date and time this certificate is valid to.",
            PropertyAttribute.ReadOnly
    );

    /**
     * issuer
     *
     * String - the issuer name
     */
    static final Property ISSUER = DESCRIPTOR.addBasicProperty(
            STR_ISSUER,
            STRING,
            "The distinguished name of the certificate issuer.",
            PropertyAttribute.ReadOnly
    );

    /**
     * subject
     *
     * String - the subject name
     */
    static final Property SUBJECT = DESCRIPTOR.addBasicProperty(
            STR_SUBJECT,
            STRING,
            "The distinguished name of the certificate subject.",
                PropertyAttribute.ReadOnly);

    static {
        // Static initialisers run in textual order, so NAME and CERTIFICATE are already built
        // here; name and certificate are marked required for PUT and POST.
        DESCRIPTOR.setRequiredProperty(NAME, new Method[]{PUT, POST});
        DESCRIPTOR.setRequiredProperty(CERTIFICATE, new Method[]{PUT, POST});

        // On PATCH both are optional, so a patch may change only the alias, only the certificate
        // text, or both.
        DESCRIPTOR.setOptionalProperty(NAME, new Method[]{PATCH});
        DESCRIPTOR.setOptionalProperty(CERTIFICATE, new Method[]{PATCH});
    }

    /**
     * Used by dispatchDelete; dispatchPatch looks the service up again into a local variable of
     * the same name.
     */
    private X509CertificateService certificateService;
    /**
     * Fixed at construction and never reassigned, so after a PATCH this object still holds the old
     * values and the response is produced by dispatchGetOnId instead.
     */
    private SSLCertificateMetadata certificateMetadata;
    private String certificate;

    /**
     * Creates a new SSL certificate resource belonging to the given parent resource.
     *
     * @param parent The parent of the new certificate resource.
     * @param certificateMetadata The metadata of the certificate.
     * @param certificate The certificate data.
     */
    public SSLCertificateV12_2_12(Resource parent, SSLCertificateMetadata certificateMetadata, String certificate) {
        // The alias becomes this resource's name in the parent; certificateMetadata must be
        // non-null here or construction fails with a NullPointerException.
        super(certificateMetadata.getAlias(), parent);
        certificateService = ServiceLocator.getInstance().getCertificateService();
        this.certificateMetadata = certificateMetadata;
        this.certificate = certificate;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // Returning null means no sub-resource name resolves under a certificate item.
        return null;  // Has no sub-resources
    }

    /**
     * Return the value of the given certificate property.
     *
     * @param property The property whose value is desired.
     * @param request    The request for this REST call.
     * @return The property's value.
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // Dispatches on the property name; for example, validFrom returns the metadata date
        // formatted as an ISO string in GMT, while fingerprints, issuer and subject are returned
        // exactly as the metadata holds them.
        switch (property.getName()) {
        case STR_NAME:
            return certificateMetadata.getAlias();
        case STR_CERTIFICATE:
            return certificate;
        case STR_VALID_FROM:
            try {
                // A formatter rejection becomes a server error whose message includes the raw date
                // value; validTo below is handled the same way.
                return DateTimeFormatter.formatISOGMT(certificateMetadata.getValidFrom());
            } catch (IllegalArgumentException ex) {
                throw new RESTInternalServerException("Illegal date-time format " + certificateMetadata.getValidFrom());
            }
        case STR_VALID_TO:
            try {
                return DateTimeFormatter.formatISOGMT(certificateMetadata.getValidTo());
            } catch (IllegalArgumentException ex) {
                throw new RESTInternalServerException("Illegal date-time format " + certificateMetadata.getValidTo());
            }
        case STR_FINGERPRINT_SHA256:
            return certificateMetadata.getSha256Fingerprint();
        case STR_FINGERPRINT_SHA1:
            return certificateMetadata.getSha1Fingerprint();
        case STR_ISSUER:
            return certificateMetadata.getIssuer();
        case STR_SUBJECT:
            return certificateMetadata.getSubject();
        default:
            // Reached only for a property added to the descriptor without a matching case here.
            throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        // No property is suppressed, so every property defined above is eligible for output.
        return false;
    }

    @Override
    protected Date getLastModifiedDate(RESTRequest request) {
        // Supplies the last-modified value from the metadata's update time, or null when there is
        // no metadata.
        return certificateMetadata == null ? null : certificateMetadata.getLastUpdated();
    }

    @Override
    protected void dispatchPatch(RESTRequest request) {
        // The Audits collection is attached to the request before any work, so a failure anywhere
        // below is still recorded; the first audit's messages use the alias as it was before the
        // patch.
        Audits audits = new Audits();
        request.setAudit(audits);
        String alias = certificateMetadata.getAlias();
        Audit audit = audits.add(new Audit(
                String.format( "Updated custom root certificate '%s'", alias),
                String.format( "Cannot update custom root certificate '%s'", alias),
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.UPDATE));

        log.debug("PATCH called for CertificateV12_2_11");
        X509CertificateService certificateService = ServiceLocator.getInstance().getCertificateService();
        // The permission context is read from the request and used both for the audit's
        // authentication and for the certificate checks in the helper call.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            // Each request object is parsed against the current alias, its changes are written
            // into the audit, and only then is the update applied, so the audit describes the
            // change even if the update throws.
            for (JSONObject patchJ : request.getRequestObjects(DESCRIPTOR)) {
                SSLCertificatesV12_2_12.CertificateData certData = SSLCertificatesV12_2_12.getCertificateFromJSON(patchJ, alias, certificateService, true, ctx, request);
                SSLCertificatesV12_2_12.updateAuditChanges(audit, certData);
                SSLCertificatesV12_2_12.updateCertificate(certificateService, certData, request);

                // For example, a patch renaming "rootA" to "rootB" leaves alias as "rootB", so the
                // success message names "rootB" and the read below asks for "rootB", where a
                // lookup of "rootA" would no longer find the item.
                alias = certData.alias;  // The update may have changed the alias
                audit.overrideMessages(String.format( "Updated custom root certificate '%s'", alias),
                            String.format( "Cannot update custom root certificate '%s'", alias));

                // Success is recorded against the certificate id from the parsed data, not against
                // the alias, which may have changed.
                audit.setSuccess(certData.certificateId);
            }

            // A separate READ audit covers the re-read; it has an empty success message and only
            // reports when the read fails.
            audits.add(new Audit(
                    "",
                    String.format( "Cannot read updated custom root certificate '%s'", alias),
                    AuditObjectType.CUSTOM_CERTIFICATE,
                    AuditOperation.READ));
            try {
                // Writes the response body for the updated item through the normal GET path, using
                // the alias from the last processed request object.
                dispatchGetOnId(alias, request);
            } finally {
                // Re-attaches the Audits collection after the read, whether it succeeds or throws,
                // so the request ends up carrying both the update audit and the read audit.
                request.setAudit(audits);
            }
        } catch (HubPermissionException e) {
            // Only permission failures mark the current audit as failed here; any other exception
            // is logged and converted to a REST exception without changing the audit.
            audits.current().setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            log.error("Error upserting certificate", e);
            throw request.getRESTException(e);
        }
    }
    @Override
    protected void dispatchDelete(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        // Unlike PATCH, delete uses one Audit, with messages built from the alias this object was
        // created with.
        Audit audit = new Audit(String.format("Deleted custom root certificate '%s'", certificateMetadata.getAlias()),
            String.format("Cannot delete custom root certificate '%s'", certificateMetadata.getAlias()),
            AuditObjectType.CUSTOM_CERTIFICATE,
            AuditOperation.DELETE);
        audit.setAuthentication(ctx);
        request.setAudit(audit);
        try {
            // The object id is set before the delete call, so a failure audit still identifies the
            // certificate.
            audit.setObjectID(certificateMetadata.getCertificateId());
            // Deletes by id rather than by alias, through the service instance obtained in the
            // constructor, passing the caller's permission context.
            certificateService.deleteCertificateById(certificateMetadata.getCertificateId(), ctx);
            audit.setSuccess();
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (HubRuntimeException e) {
            throw request.getRESTException(e);
        }
        // The no-content response code is set only after the delete call returns without throwing.
        request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
    }
}
