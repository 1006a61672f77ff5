/*
 * Represents one stored client certificate and its private key as a REST item that supports GET,
 * PATCH and DELETE. It is built from an SSLCertificateMetadata object and the private key service
 * taken from the ServiceLocator. Reads come from that metadata: dates are formatted as ISO GMT
 * text, and the PEM data is always null and hidden. PATCH passes each request object through
 * helpers on ClientCertificatesV12_2_13, applies the update, follows any change of alias and
 * answers with a GET by that alias, all under one Audits list. DELETE removes the key by its
 * certificate ID and replies with no content.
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
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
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
 * One SSL client-side certificate (a private key with its certificate chain) of the
 * clientCertificates collection. The PEM data is write-only.
 */
public final class ClientCertificateV12_2_13 extends SingularResource {

    private static final Logger log = LogManager.getLogger(ClientCertificateV12_2_13.class);

    static final String CLIENT_CERTIFICATE = "clientCertificate";
    static final String CATALOG_CLIENT_CERTIFICATE = "client-certificate";

    /**
     * Starts from the default item responses and adds 409 for PATCH, described by the collection
     * class's duplicate-certificate message.
     */
    static final Map<Method, Map<String, String>> RESPONSE_MAP =
            ResponseUtils.defaultCollectionItemResponseMethods()
                    .addResponseCode(PATCH, 409, ClientCertificatesV12_2_13.DUPLICATE_CERT)
                    .build();

    /**
     * Identified by its "name" property. PUT and POST are not allowed methods here and appear only
     * in the required-property rules below.
     */
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
            CLIENT_CERTIFICATE,
            CATALOG_CLIENT_CERTIFICATE,
            "An SSL client-side certificate",
            Collections.emptyMap(),
            Collections.emptyMap(),
            "name", EnumSet.of(GET, PATCH, DELETE),
            RESPONSE_MAP
    );

    static final String STR_NAME                 = "name";
    static final String STR_PEM_DATA             = "pemData";
    static final String STR_VALID_FROM           = "validFrom";
    static final String STR_VALID_TO             = "validTo";
    static final String STR_FINGERPRINT_SHA256   = "fingerprintSHA256";
    static final String STR_FINGERPRINT_SHA1     = "fingerprintSHA1";
    static final String STR_ISSUER               = "issuer";
    static final String STR_SUBJECT              = "subject";

    /**
     * Each addBasicProperty call registers the property on DESCRIPTOR and returns it, so these
     * fields must be declared after DESCRIPTOR for static initialisation to see it.
     */
    static final Property NAME = DESCRIPTOR.addBasicProperty(STR_NAME, STRING,
            "The client certificate name.", PropertyAttribute.Required);
    static final Property PEM_DATA = DESCRIPTOR.addBasicProperty(STR_PEM_DATA, STRING,
            "The private key and certificate chain in PEM format. Write-only property.", PropertyAttribute.Required);
    static final Property FINGERPRINT_SHA256 = DESCRIPTOR.addBasicProperty(STR_FINGERPRINT_SHA256, STRING,
            "The certificate SHA-256 fingerprint, as a hexadecimal-encoded, colon separated value.", PropertyAttribute.ReadOnly);
    static final Property FINGERPRINT_SHA1 = DESCRIPTOR.addBasicProperty(STR_FINGERPRINT_SHA1, STRING,
            "The certificate SHA-1 fingerprint, as a hexadecimal-encoded, colon separated value.", PropertyAttribute.ReadOnly);
    static final Property VALID_FROM = DESCRIPTOR.addBasicProperty(STR_VALID_FROM, DATETIME,
            "The date and time this certificate is valid from.", PropertyAttribute.ReadOnly);
    static final Property VALID_TO = DESCRIPTOR.addBasicProperty(STR_VALID_TO, DATETIME,
            "The date and time this certificate is valid to.", PropertyAttribute.ReadOnly);
    static final Property ISSUER = DESCRIPTOR.addBasicProperty(STR_ISSUER, STRING,
            "The distinguished name of the certificate issuer.", PropertyAttribute.ReadOnly);
    static final Property SUBJECT = DESCRIPTOR.addBasicProperty(STR_SUBJECT, STRING,
            "The distinguished name of the certificate subject.", PropertyAttribute.ReadOnly);

    static {
        // Name and PEM data are required in PUT and POST bodies but optional in PATCH, so a PATCH
        // may carry only one of them.
        DESCRIPTOR.setRequiredProperty(NAME, new Method[]{PUT, POST});
        DESCRIPTOR.setRequiredProperty(PEM_DATA, new Method[]{PUT, POST});
        DESCRIPTOR.setOptionalProperty(NAME, new Method[]{PATCH});
        DESCRIPTOR.setOptionalProperty(PEM_DATA, new Method[]{PATCH});
    }

    private final SSLPrivateKeyService privateKeyService;
    private final SSLCertificateMetadata certificateMetadata;

    /**
     * The alias becomes the resource name. certificateMetadata is final and never reassigned,
     * which is why dispatchPatch answers with a lookup by the updated alias instead of reading
     * this instance.
     */
    public ClientCertificateV12_2_13(Resource parent, SSLCertificateMetadata certificateMetadata) {
        super(certificateMetadata.getAlias(), parent);
        // The service is looked up once per instance and reused by PATCH and DELETE.
        this.privateKeyService = ServiceLocator.getInstance().getSSLPrivateKeyService();
        this.certificateMetadata = certificateMetadata;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        return null;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch (property.getName()) {
        case STR_NAME:
            return certificateMetadata.getAlias();
        case STR_PEM_DATA:
            // Always null, so the key material is never returned. hideProperty also drops this
            // property from output.
            return null;
        case STR_VALID_FROM:
            // A missing date stays null instead of reaching the formatter. For example, metadata
            // without validTo gives a null validTo.
            return certificateMetadata.getValidFrom() == null ? null
                    : DateTimeFormatter.formatISOGMT(certificateMetadata.getValidFrom());
        case STR_VALID_TO:
            return certificateMetadata.getValidTo() == null ? null
                    : DateTimeFormatter.formatISOGMT(certificateMetadata.getValidTo());
        case STR_FINGERPRINT_SHA256:
            return certificateMetadata.getSha256Fingerprint();
        case STR_FINGERPRINT_SHA1:
            return certificateMetadata.getSha1Fingerprint();
        case STR_ISSUER:
            return certificateMetadata.getIssuer();
        case STR_SUBJECT:
            return certificateMetadata.getSubject();
        default:
            // Reached only when the descriptor has a property that has no case here.
            throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        // the private key never leaves the hub
        return STR_PEM_DATA.equals(property.getName());
    }

    @Override
    protected Date getLastModifiedDate(RESTRequest request) {
        // Taken from the metadata object passed at construction, not re-read from the service.
        return certificateMetadata.getLastUpdated();
    }

    @Override
    protected void dispatchPatch(RESTRequest request) {
        // One Audits list collects an entry from each update step plus the closing READ. It is set
        // on the request before any work, so errors thrown later are reported against it.
        Audits audits = new Audits();
        request.setAudit(audits);
        // The alias starts as this certificate's alias and is replaced after each update. A rename
        // in one request object is therefore the name that the next object and the final GET use.
        String alias = certificateMetadata.getAlias();
        log.debug("PATCH called for ClientCertificateV12_2_13");
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            for (JSONObject patchJ : request.getRequestObjects(DESCRIPTOR)) {
                ClientCertificatesV12_2_13.PrivateKeyData certD = ClientCertificatesV12_2_13.getPrivateKeyDataFromJSON(
                        patchJ, alias, privateKeyService, true, ctx, request);
                ClientCertificatesV12_2_13.updatePrivateKey(privateKeyService, certD, request, audits);
                alias = certD.alias;
            }
            // The READ entry has an empty success message, and only its failure text names the
            // final alias.
            audits.add(new Audit("",
                    String.format("Cannot read updated client certificate '%s'", alias),
                    AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ));
            try {
                dispatchGetOnId(alias, request);
            } finally {
                // The GET may put its own audit on the request, so this restores the shared list
                // even if the GET throws and keeps every update entry attached.
                request.setAudit(audits);
            }
        } catch (HubPermissionException e) {
            // current() can be null when the permission error is thrown before any entry has been
            // added. Otherwise the most recent step's entry is marked as failed.
            if (audits.current() != null) {
                audits.current().setFail(e);
            }
            throw request.getRESTException(e);
        } catch (Exception e) {
            // Any other failure is logged and mapped to a REST error without any audit entry being
            // marked as failed.
            log.error("Error updating client certificate", e);
            throw request.getRESTException(e);
        }
    }

    @Override
    protected void dispatchDelete(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        // Both messages use the alias as it is when the delete is called.
        Audit audit = new Audit(String.format("Deleted client certificate '%s'", certificateMetadata.getAlias()),
                String.format("Cannot delete client certificate '%s'", certificateMetadata.getAlias()),
                AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.DELETE);
        audit.setAuthentication(ctx);
        request.setAudit(audit);
        try {
            // The object ID is set before the delete call, so a permission failure is still
            // recorded against this certificate.
            audit.setObjectID(certificateMetadata.getCertificateId());
            privateKeyService.deletePrivateKeyById(certificateMetadata.getCertificateId(), ctx);
            audit.setSuccess();
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (HubRuntimeException e) {
            // A HubRuntimeException becomes a REST error and leaves the audit marked neither
            // failed nor successful.
            throw request.getRESTException(e);
        }
        // Reached only after a successful delete. The reply carries no body.
        request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
    }
}
