/*
 * Serves the REST collection of custom root SSL certificates, keyed by alias. GET reads one
 * certificate or all of them, building SSLCertificateV12_2_12 items from the service's metadata
 * plus the stored Base64 certificate body. POST and PUT first parse the request body into
 * CertificateData through getCertificatesFromRequest and getCertificateFromJSON.
 * createCertificates or replaceOrCreateCertificates then write each entry through
 * X509CertificateService and render the written entries with dispatchGetOnRange. Each operation
 * records its outcome in an Audit or Audits set on the request, and failures become REST
 * exceptions: 400 for bad input, 403 for missing view permission, 409 for duplicates and 500 for
 * service errors.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.security.SSLUtils;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SSLCertificatesV12_2_12 extends CollectionResource {

    private static final Logger LOG = LogManager.getLogger(SSLCertificatesV12_2_12.class);

    /** The URI name of the SSL-certificates resource. */
    static final String SSL_CERTIFICATES = "sslcertificates";

    /** The name displayed for the SSL-certificates resource in catalogs. */
    public static final String CATALOG_SSL_CERTIFICATES = "SSL-certificates";

    /** The response message for a 409. */
    static final String DUPLICATE_CERT = "A duplicate name or certificate is already present.";

    /** Defines the response codes and messages that are returned by the put and post methods. */
    static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_MAP = ResponseUtils.defaultResourceResponseMethods()
            .addResponseCode(RESTRequest.Method.PUT, 409, DUPLICATE_CERT)
            .addResponseCode(RESTRequest.Method.POST, 409, DUPLICATE_CERT)
            .build();

    /** The description of the resource. */
    private static final String RESOURCE_DESCRIPTION = "Manage SSL custom root certificates for connections in the " +
            "Intelligent Advisor Hub.<p>See the custom root certificate page of the Connections section of the " +
            "Project Administrator Guide for more information about Custom Root Certificates.</p>";

    /**
     * Declares a collection whose items are described by SSLCertificateV12_2_12.DESCRIPTOR, with
     * no extra properties, and allows only GET, PUT and POST; DELETE is not in the method set.
     */
    static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(
            SSL_CERTIFICATES, CATALOG_SSL_CERTIFICATES, RESOURCE_DESCRIPTION, Collections.emptyMap(), Collections.emptyMap(),
            SSLCertificateV12_2_12.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.POST), RESPONSE_MAP);

    /**
     * Looked up once per resource instance when it is constructed, then shared by every read and
     * write method of that instance.
     */
    private final X509CertificateService certificateService = ServiceLocator.getInstance().getCertificateService();

    /**
     * Passed to List.toArray so the collected aliases come back as a String[] for
     * dispatchGetOnRange.
     */
    private static final String[] EMPTY_STRING = new String[0];

    /**
     * Creates a SSL-certificates resource.
     *
     * @param uriName the uripath name.
     * @param parent  the parent of this resource.
     */
    public SSLCertificatesV12_2_12(String uriName, Resource parent) {
        super(uriName, parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        // The audit is created and attached to the request before the permission check, so a 403
        // is still recorded with the requested alias.
        Audit audit = new Audit(
                String.format("Read custom root certificate '%s'", identifier),
                String.format("Cannot read custom root certificate '%s'", identifier),
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.READ
        );
        request.setAudit(audit);
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        // View permission is checked before any lookup, so a caller without it gets a 403 even for
        // an alias that does not exist.
        SecuredOperation op = SecuredOperation.VIEW_CERTIFICATE;
        boolean hasViewPermission = ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op);
        if (!hasViewPermission) {
            // Throw an 403 if the user does not have permission to view certificate.
            audit.setFailNoPermission();
            throw new RESTForbiddenException(request.localize(new LocalizableMessage(
                    "You do not have permission to view the root certificate '{0}'.", identifier)));
        }
        try {
            SSLCertificateMetadata certMeta = certificateService.getCertificateMetadataByAlias(identifier, ctx);
            // An unknown alias returns null rather than throwing, and the audit is left without a
            // success or failure mark.
            if (certMeta == null) {
                return null;
            }

            // Metadata alone does not carry the certificate body, so a second call fetches the
            // Base64 text by the id taken from the metadata.
            String certBase64 = certificateService.getCertificateBase64ById(certMeta.getCertificateId(), ctx);
            audit.setSuccess(certMeta.getCertificateId());
            return new SSLCertificateV12_2_12(this, certMeta, certBase64);
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        // Reads every certificate visible to the caller; the permission context goes to each
        // service call, and a HubPermissionException from any of them fails the whole read.
        Audit audit = new Audit(
                "Read all custom root certificates",
                "Cannot read all custom root certificates",
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.READ
        );
        request.setAudit(audit);

        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            ArrayList<Resource> instances = new ArrayList<>();
            // One Base64 lookup is made per certificate, so a collection of n entries costs one
            // metadata call plus n body calls.
            for (SSLCertificateMetadata ds : this.certificateService.getAllCertificateMetadata(ctx)) {
                String certBase64 = certificateService.getCertificateBase64ById(ds.getCertificateId(), ctx);
                instances.add(new SSLCertificateV12_2_12(this, ds, certBase64));
            }
            audit.setSuccess();
            return instances;
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // The collection exposes no properties of its own, so every property resolves to null
        // here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatchPut(RESTRequest request) {
        // A PUT can touch many certificates, so an Audits list is used: the first entry only holds
        // the authentication and generic failure text, and each certificate adds its own entry
        // later.
        final Audits audits = new Audits();
        request.setAudit(audits);
        final Audit audit = audits.add(new Audit(
                "",
                "Cannot replace or create custom root certificates",
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.UPDATE
        ));
        
    	LOG.debug("PUT called for SSLCertificatesV12_2_11");
        	
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            // Passing true makes parsing look up existing certificates by alias, so entries that
            // already exist carry their id and are replaced instead of created.
            List<CertificateData> certificates = getCertificatesFromRequest(request, true);
            replaceOrCreateCertificates(certificates, request, audits);
        } catch (HubPermissionException e) {
            // current() is the most recently added audit, so a permission failure is charged to
            // the certificate being processed when it happened.
            audits.current().setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error upserting certificates", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void dispatchPost(RESTRequest request) {
        // Mirrors dispatchPut, but with a CREATE audit and parsing that never looks up existing
        // entries.
        final Audits audits = new Audits();
        request.setAudit(audits);
        final Audit audit = audits.add(new Audit(
                "",
                "Cannot create custom root certificates",
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.CREATE
        ));

        LOG.debug("POST called for SSLCertificatesV12_2_11");
        
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            // Passing false leaves every parsed entry without a certificate id, so
            // createCertificates treats all of them as new.
            List<CertificateData> certificates = getCertificatesFromRequest(request, false);
            createCertificates(certificates, request, audits);
        } catch (HubPermissionException e) {
            audits.current().setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error creating certificates", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * Extracts the certificates in the request, pulling out the alias and certificate data
     *
     *
     * @param request The request to extract certificates from
     * @param replaceExisting See {@link #getCertificateFromJSON(JSONObject, String,
     *                        X509CertificateService, boolean, PermissionContext, RESTRequest)}
     *
     * @return The list of extracted certificates
     *
     * @throws RESTBadRequestException if the request contains invalid or duplicate certificates
     */
    private List<CertificateData> getCertificatesFromRequest(RESTRequest request, boolean replaceExisting)
            throws RESTBadRequestException, InputValidationException {
        // Use a map to ensure that we do not have a duplicate certificate alias in the request
        // We use a linked hash map so we can preserve the order of the certificates in the request.
        Map<String, CertificateData> certificates = new LinkedHashMap<>();
        // Reads the request's JSON objects in order, validates each alias and returns the entries
        // in request order, with no alias repeated.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            List<JSONObject> certificateObjects = request.getRequestObjects(SSLCertificateV12_2_12.DESCRIPTOR);
            for (int i = 0; i < certificateObjects.size(); i++) {
                JSONObject certJ = certificateObjects.get(i);
                // The "name" value serves as both the lookup alias and the final alias; if it is
                // absent, getString throws a JSONException, and the catch below turns that into a
                // 400.
                String alias = certJ.getString("name");
                CertificateData cert = getCertificateFromJSON(certJ, alias, certificateService, replaceExisting, ctx, request);
                if (cert != null) {
                    // A second object with the same alias fails the whole request with a 400
                    // before anything is written. For example, two objects both named "root" are
                    // rejected here.
                    if (certificates.containsKey(cert.alias)) {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage(
                                "Duplicate Certificate with Alias '{0}' in request.", cert.alias)));
                    }
                    certificates.put(cert.alias, cert);
                }        
                // Alias character rules are checked after the duplicate check, on the alias that
                // getCertificateFromJSON settled on.
                if (ValidationUtils.identifierContainsNonPrintableChars(cert.alias)) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage(
                            "Certificate alias cannot contain non-printable characters", cert.alias)));
                }
                if (ValidationUtils.identifierContainsForbiddenChars(cert.alias)) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage(
                            "Certificate alias '{0}' contains one or more of the following forbidden characters: {1}",
                            cert.alias, StringUtils.join(ValidationUtils.IDENTIFIER_FORBIDDEN_CHARS, " ")
                    )));
                }
            }
        } catch (HubRuntimeException | JSONException e) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage(
                    "Error getting JSON from request: {0}", e.getMessage())));
        }

        // Copying the map values keeps the insertion order of the LinkedHashMap, which is the
        // order the certificates appeared in the request.
        return new ArrayList<>(certificates.values());
    }

    /**
     * Builds one CertificateData from a JSON object. When replaceExisting is true it starts from
     * the stored entry with the same alias, if there is one, so its id and body carry over. A
     * "certificate" field replaces all the parsed fields but keeps the id, and the "name" field,
     * or the given alias, sets the final alias.
     */
    static CertificateData getCertificateFromJSON(JSONObject certificateJ, String alias, X509CertificateService certificateService, boolean replaceExisting, PermissionContext ctx, RESTRequest request) throws InputValidationException {
        CertificateData certD;
        try {
            SSLCertificateMetadata certMeta;
            String certificate;
            // Only the PUT path consults the store. A found alias gives its metadata and Base64
            // body, and an unknown alias leaves both null, so the entry is later created.
            if (replaceExisting) {
                certMeta = certificateService.getCertificateMetadataByAlias(alias, ctx);
                certificate = certMeta != null ?
                        certificateService.getCertificateBase64ById(certMeta.getCertificateId(), ctx) : null;
            } else {
                certMeta = null;
                certificate = null;
            }
            // populateCertificateData does not copy the certificate body, so the body fetched
            // above is set separately.
            certD = populateCertificateData(certMeta);
            certD.certificate = certificate;
        } catch (HubRuntimeException | HubPermissionException e) {
            throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Alias '{0}' is not valid: {1}", alias, e.getLocalizedMessage())));
        }

        if (certificateJ.has("certificate")) {
            try {
                String certificate = JSONUtils.getStringOrError(request, certificateJ, "certificate", alias);
                // The string's characters are turned into bytes one to one with ISO-8859-1 and
                // handed to SSLUtils as a single buffer, which may yield zero, one or several X509
                // certificates.
                List<X509Certificate> certs = SSLUtils.createX509CertsFromBuffers(
                        new ByteBuffer[]{ByteBuffer.wrap(certificate.getBytes(StandardCharsets.ISO_8859_1))});
                // Exactly one certificate is accepted. Its parsed metadata replaces whatever came
                // from the store, but the alias and the earlier certificate id are put back, so a
                // PUT of new content under an existing name still updates that entry.
                if (certs.size() == 1) {
                    SSLCertificateMetadata certMeta = new SSLCertificateMetadata();
                    SSLPrivateKeyService.populateMetadataFromCertificate(certMeta, certs.get(0));
                    // Use the alias and certificate id we know about
                    certMeta.setAlias(alias);
                    Integer certId = certD.certificateId;
                    certD = populateCertificateData(certMeta);
                    certD.certificateId = certId;
                    certD.certificate = certificate;
                } else if (certs.isEmpty()) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("No certificate found")));
                } else {
                    // Only a single certificate is supported
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Multiple certificates found")));
                }
            } catch (RESTException e) {
                throw e;
            } catch (Exception e) {
                throw new RESTBadRequestException(request.localize(
                        new LocalizableMessage(
                                "Value of certificate '{0}' is not valid", alias)));
            }
        }

        // A "name" field in the object sets the final alias; otherwise the alias passed in is
        // used.
        if (certificateJ.has("name")) {
            certD.alias = JSONUtils.getStringOrError(request, certificateJ, "name", alias);
        } else {
            certD.alias = alias;
        }

        // An empty alias is rejected only at this point, after all other parsing has succeeded.
        if (certD.alias.length() == 0) {
            throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Certificate must have an alias")));
        }
        return certD;
    }

    /**
     * Creates every entry or stops at the first failure. All aliases are checked against the store
     * first, so an alias that already exists gives a 409 before any certificate is written. Errors
     * raised by the service during the second loop can still stop it after earlier entries were
     * created.
     */
    private void createCertificates(List<CertificateData> certs, RESTRequest request, Audits audits) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        for (CertificateData certD : certs) {
            SSLCertificateMetadata certMeta = certificateService.getCertificateMetadataByAlias(certD.alias, ctx);
            if (certMeta != null) {
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage(
                                "Certificate with alias {0} already exists", certD.alias))));
            }
        }
        ArrayList<String> ids = new ArrayList<>(certs.size());
        // Each entry gets its own CREATE audit, whose details are replaced by the JSON from
        // getAuditCreationDetailsForCertificate before the service call, so a failed create is
        // still logged with the submitted fields.
        for (CertificateData certD : certs) {
            SSLCertificateMetadata certMeta = populateSSLCertificateMeta(certD);
            String certificate = certD.certificate;
            try {
                JSONObject aCertificate = getAuditCreationDetailsForCertificate(certD);
                Audit audit = audits.add(new Audit(
                        String.format("Created custom root certificate '%s'", certD.alias),
                        String.format("Cannot create custom root certificate '%s'", certD.alias),
                        AuditObjectType.CUSTOM_CERTIFICATE,
                        AuditOperation.CREATE
                ));
                audit.overrideDetails(aCertificate);
                // The service returns the new numeric id, which becomes the audit's success
                // identifier.
                int certId = this.certificateService.createCertificateForBase64(certificate, certMeta, ctx);
                certMeta.setCertificateId(certId);
                audit.setSuccess(certId);
            } catch (DuplicateCertificateException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate is already in the trust store.")))
                );
            } catch (CertificateAliasException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate name is already in the trust store.")))
                );
            } catch (HubRuntimeException e) {
                throw request.getRESTException(new RESTInternalServerException(
                        request.localize(
                                new LocalizableMessage(
                                        "Error creating certificate {0}: {1}", certD.alias, e.getMessage()))));
            }
            // Aliases, not numeric ids, are collected, because the written entries are read back
            // by alias.
            ids.add(certD.alias);
        }
        // The status is set to 201 before the read-back, so the response that dispatchGetOnRange
        // writes carries CREATED.
        request.setResponseCode(RESTRequest.ResponseCode.CREATED);

        try {
            // A READ audit is added before the read-back, so a failure to render the created
            // entries is recorded as its own audit entry.
            audits.add(new Audit(
                    "",
                    String.format("Cannot read created custom root %s",
                            ids.size() == 1 ? "certificate" : "certificates"),
                    AuditObjectType.CUSTOM_CERTIFICATE,
                    AuditOperation.READ
            ));
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        } finally {
            request.setAudit(audits);
        }
    }

    /**
     * Handles PUT entry by entry. An entry that carries a certificate id from parsing is updated
     * in place, and one without an id is created. There is no pre-check loop, so entries handled
     * before a failing one stay written. The response status is not set here, unlike in
     * createCertificates.
     */
    private void replaceOrCreateCertificates(List<CertificateData> certs,
                                             RESTRequest request,
                                             Audits audits) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        ArrayList<String> ids = new ArrayList<>(certs.size());
        for (CertificateData certD : certs) {
            SSLCertificateMetadata certMeta = populateSSLCertificateMeta(certD);
            String certificate = certD.certificate;
            try {
                // A non-null id means getCertificateFromJSON found the alias in the store, so this
                // entry replaces an existing certificate.
                if (certMeta.getCertificateId() != null) {
                    Audit audit = audits.add(new Audit(
                            String.format("Replaced custom root certificate '%s'", certMeta.getAlias()),
                            String.format("Cannot replace custom root certificate '%s'", certMeta.getAlias()),
                            AuditObjectType.CUSTOM_CERTIFICATE,
                            AuditOperation.UPDATE
                    ));
                    LOG.info("Replacing existing certificate " + certMeta.getAlias());
                    // Changes are recorded before the update call, so the lookup inside
                    // updateAuditChanges sees the entry as it was before this request changed it.
                    updateAuditChanges(audit, certD);
                    this.certificateService.updateCertificate(certificate, certMeta, ctx);
                    audit.setSuccess(certMeta.getCertificateId());
                } else {
                    // The create branch matches createCertificates: full details go into the
                    // audit, and the new id becomes the success identifier.
                    JSONObject aCertificate = getAuditCreationDetailsForCertificate(certD);
                    Audit audit = audits.add(new Audit(
                            String.format("Created custom root certificate '%s'", certMeta.getAlias()),
                            String.format("Cannot create custom root certificate '%s'", certMeta.getAlias()),
                            AuditObjectType.CUSTOM_CERTIFICATE,
                            AuditOperation.CREATE
                    ));                    
                    audit.overrideDetails(aCertificate);                        	
                    int dsId = this.certificateService.createCertificateForBase64(certificate, certMeta, ctx);
                    certMeta.setCertificateId(dsId);
                    audit.setSuccess(dsId);
                }
            } catch (DuplicateCertificateException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate is already in the trust store.")))
                );
            } catch (CertificateAliasException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate name is already in the trust store.")))
                );
            } catch (HubRuntimeException e) {
                throw request.getRESTException(new RESTInternalServerException(
                        request.localize(
                                new LocalizableMessage(
                                        "Error replacing certificate {0}: {1}", certD.alias, e.getMessage()))));
            }
            ids.add(certD.alias);
        }

        // As in createCertificates, a READ audit entry covers the rendering of the written
        // entries. Its text switches between singular and plural on the alias count, for example
        // "certificate" when exactly one entry was written.
        audits.add(new Audit(
"",
                String.format("Cannot read replaced or created custom root %s",
                        ids.size() == 1 ? "certificate" : "certificates"),
                AuditObjectType.CUSTOM_CERTIFICATE,
                AuditOperation.READ
        ));

        try {
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        } finally {
            request.setAudit(audits);
        }
    }

    /**
     * Builds the JSON recorded as an audit's details for a new certificate. "name" is always
     * present, using an empty string when the alias is null. Every other field is added only when
     * non-null, and dates are written as ISO timestamps in GMT.
     */
    static JSONObject getAuditCreationDetailsForCertificate(CertificateData certD) {
        JSONObject aCertificate = new JSONObject();
        aCertificate.put("name", certD.alias != null ? certD.alias : "");
        if (certD.validFrom != null) {
            aCertificate.put("validFrom", DateTimeFormatter.formatISOGMT(certD.validFrom));
        }
        if (certD.validTo != null) {
            aCertificate.put("validTo", DateTimeFormatter.formatISOGMT(certD.validTo));
        }
        if (certD.fingerprintSha256 != null) {
            aCertificate.put("fingerprintSHA256", certD.fingerprintSha256);
        }
        if (certD.fingerprintSha1 != null) {
            aCertificate.put("fingerprintSHA1", certD.fingerprintSha1);
        }
        if (certD.issuer != null) {
            aCertificate.put("issuer", certD.issuer);
        }
        if (certD.subject != null) {
            aCertificate.put("subject", certD.subject);
        }
        if (certD.certificate != null) {
            aCertificate.put("certificate", certD.certificate);
        }
        return aCertificate;
    }

    /**
     * Updates the audit to show if any changes were made based on an updated certificate (same name)
     *
     */
    static void updateAuditChanges(Audit audit, CertificateData certD) {
        // Compares the stored entry found by alias with the incoming data and records one change
        // per field on the audit, including the full certificate text. When no stored entry is
        // found, nothing is recorded.
        if (certD != null) { //sanity check
            // the certificate is expected to exist when it is being updated
            SSLCertificateMetadata existingCertificate = Audit.
                    getCertificateMetaData(certD.alias);
            if (existingCertificate != null) { //sanity check - certificate should exists
                // The stored Base64 body is fetched by the stored entry's id so it can be compared
                // with the incoming body.
                String certificate = Audit.getCertificateByID(existingCertificate.getCertificateId());
                audit.recordChange("name", existingCertificate.getAlias(), certD.alias);
                audit.recordChange("validFrom", existingCertificate.getValidFrom(), certD.validFrom);
                audit.recordChange("validTo", existingCertificate.getValidTo(), certD.validTo);
                audit.recordChange("fingerprintSHA256", existingCertificate.getSha256Fingerprint(), certD.fingerprintSha256);
                audit.recordChange("fingerprintSHA1", existingCertificate.getSha1Fingerprint(), certD.fingerprintSha1);
                audit.recordChange("issuer", existingCertificate.getIssuer(), certD.issuer);
                audit.recordChange("subject", existingCertificate.getSubject(), certD.subject);
                audit.recordChange("certificate", certificate, certD.certificate);
            }
        }
    }


    /**
     * Updates a single existing certificate. It maps the service's duplicate errors to 409 and its
     * other runtime errors to 500, and it answers 400 without calling the service when the data
     * has no certificate id.
     */
    static void updateCertificate(X509CertificateService certificateService,
                                  CertificateData certD,
                                  RESTRequest request) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        SSLCertificateMetadata certMeta = populateSSLCertificateMeta(certD);
        String certBase64 = certD.certificate;
        // The id is only set when parsing found the alias in the store, so its absence means the
        // certificate does not exist.
        if (certMeta.getCertificateId() != null) {
            try {
                certificateService.updateCertificate(certBase64, certMeta, ctx);
            } catch (DuplicateCertificateException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate is already in the trust store."))));
            } catch (CertificateAliasException e) {
                // Throw 409 if a duplicate exists
                throw request.getRESTException(new RESTConflictException(
                        request.localize(new LocalizableMessage("This certificate name is already in the trust store."))));
            } catch (HubRuntimeException e) {
                throw request.getRESTException(new RESTInternalServerException(
                        request.localize(
                                new LocalizableMessage(
                                        "Error updating certificate {0}: {1}", certD.alias, e.getMessage()))));
            }
        } else {
            throw request.getRESTException(new RESTBadRequestException(
                    request.localize(new LocalizableMessage(
                            "Certificate {0} cannot be updated because it doesn't exist in the trust store.",
                            certMeta.getAlias()))));
        }
    }

    /**
     * Copies stored metadata into a new CertificateData but leaves its certificate body null for
     * the caller to fill. A null argument gives a CertificateData whose fields are all null.
     */
    private static CertificateData populateCertificateData(SSLCertificateMetadata certMeta) {
        CertificateData dataD;

        if (certMeta != null) {
            dataD = new CertificateData();
            dataD.certificateId = certMeta.getCertificateId();
            dataD.alias = certMeta.getAlias();
            dataD.fingerprintSha256 = certMeta.getSha256Fingerprint();
            dataD.fingerprintSha1 = certMeta.getSha1Fingerprint();
            dataD.issuer = certMeta.getIssuer();
            dataD.subject = certMeta.getSubject();
            dataD.validFrom = certMeta.getValidFrom();
            dataD.validTo = certMeta.getValidTo();
        } else {
            // Default set of fields
            dataD = new CertificateData();
        }
        return dataD;
    }

    /**
     * Builds service metadata from parsed data. The id is set only when known, and the certificate
     * body is left out because the service methods take it as a separate argument.
     */
    private static SSLCertificateMetadata populateSSLCertificateMeta(CertificateData certData) {
        SSLCertificateMetadata certMeta = new SSLCertificateMetadata();
        if (certData.certificateId != null) {
            certMeta.setCertificateId(certData.certificateId);
        }
        certMeta.setAlias(certData.alias);
        certMeta.setSha256Fingerprint(certData.fingerprintSha256);
        certMeta.setSha1Fingerprint(certData.fingerprintSha1);
        certMeta.setIssuer(certData.issuer);
        certMeta.setSubject(certData.subject);
        certMeta.setValidFrom(certData.validFrom);
        certMeta.setValidTo(certData.validTo);
        return certMeta;
    }

    /**
     * Mutable carrier for one certificate between JSON parsing, service metadata and audit
     * details. The fields are package-private and written directly by the static helpers above.
     */
    protected static final class CertificateData {
        /**
         * Null for a certificate that is not yet in the store; a non-null value routes PUT to an
         * update.
         */
        Integer certificateId;
        String alias;
        /**
         * The certificate text in the form the request supplied it or the store returned it as
         * Base64, not decoded.
         */
        String certificate;
        Date validFrom;
        Date validTo;
        String fingerprintSha256;
        String fingerprintSha1;
        String issuer;
        String subject;

        @Override
        public String toString() {
            // The output includes the full certificate text, so one logged entry can be long.
            return "CertificateData {" +
                    " certificateId=" + certificateId +
                    ", alias='" + alias + '\'' +
                    ", certificate='" + certificate + '\'' +
                    ", validFrom=" + validFrom +
                    ", validTo=" + validTo +
                    ", fingerprintSha256='" + fingerprintSha256 + '\'' +
                    ", fingerprintSha1='" + fingerprintSha1 + '\'' +
                    ", issuer='" + issuer + '\'' +
                    ", subject='" + subject + '\'' +
                    " }";
        }
    }
}
