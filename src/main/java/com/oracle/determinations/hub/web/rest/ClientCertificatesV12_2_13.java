/*
 * Serves a REST collection of SSL client certificates. GET lists all certificates or reads one by
 * alias, PUT replaces existing certificates or creates new ones, and POST only creates. Each write
 * first turns every JSON object into a PrivateKeyData in getPrivateKeysFromRequest, then passes
 * the list to createPrivateKeys or replaceOrCreatePrivateKeys. Those call SSLPrivateKeyService and
 * add one Audit per certificate to the request's shared Audits. Both write paths end with
 * dispatchGetOnRange over the processed aliases, so the response body holds the stored
 * certificates. Service exceptions are mapped to conflict, bad request or internal server REST
 * errors.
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
import com.oracle.determinations.hub.exception.MalformedKeyException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST Endpoint for Client Certificates
 * 
 */
public final class ClientCertificatesV12_2_13 extends CollectionResource {

	private static final Logger LOG = LogManager.getLogger(ClientCertificatesV12_2_13.class);

	/**
	 * Constant for the resource
	 */
	static final String CLIENT_CERTIFICATES = "clientCertificates";

	/**
	 * Catalog name corresponding to the resource.
	 */
	static final String CATALOG_CLIENT_CERTIFICATES = "client-certificates";

	/**
	 * Message shown for the 409 response that PUT and POST declare in RESPONSE_MAP.
	 */
	static final String DUPLICATE_CERT = "A duplicate name or certificate is already present.";

	/**
	 * Starts from the default response codes for each method and adds 409 for PUT and POST. This
	 * matches the RESTConflictException raised when an alias or certificate already exists.
	 */
	static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_MAP = ResponseUtils
			.defaultResourceResponseMethods()
			.addResponseCode(RESTRequest.Method.PUT, 409, DUPLICATE_CERT)
			.addResponseCode(RESTRequest.Method.POST, 409, DUPLICATE_CERT).build();

	private static final String RESOURCE_DESCRIPTION = "Manage SSL client-side certificates for connections" +
			" in the Intelligent Advisor Hub.<p>See the client certificates page of the Connections section of " +
			"the Project Administrator Guide for more information about SSL Client Certificates.</p>";

	/**
	 * Declares no collection-level properties (the two empty maps) and uses
	 * ClientCertificateV12_2_13.DESCRIPTOR for each element. Only GET, PUT and POST are allowed.
	 */
	static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(CLIENT_CERTIFICATES,
	        CATALOG_CLIENT_CERTIFICATES, "Manage SSL client-side certificates for connections " +
	                "in the Intelligent Advisor Hub.<p>See the client certificates page of the Connections section of " +
	                "the Project Administrator Guide for more information about SSL Client Certificates.</p>",
			Collections.emptyMap(), Collections.emptyMap(),
			ClientCertificateV12_2_13.DESCRIPTOR,
			EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.POST), RESPONSE_MAP);

	/**
	 * Resolved once from ServiceLocator in the constructor; every lookup, create and update in
	 * this instance goes through it.
	 */
	private final SSLPrivateKeyService privateKeyService;

	/**
	 * Calls superclass constructor.
	 * 
	 * @param uriName
	 * @param parent
	 */
	public ClientCertificatesV12_2_13(final String uriName, final Resource parent) {
		super(uriName, parent);
		privateKeyService = ServiceLocator.getInstance().getSSLPrivateKeyService();
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected CollectionResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * Always return null as the properties are unsupported
	 * 
	 * {@inheritDoc}
	 * 
	 * @param property the property to retrieve the value of
	 * @param request  the REST request being processed
	 * @return Always null
	 */
	protected Object getPropertyValue(Property property, RESTRequest request) {
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @param property the property to determine whether or not to hide
	 * @return Always false
	 */
	protected boolean hideProperty(Property property) {
		return false;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @param request
	 * @return the client certificate with the given alias, or null if it does not exist.
	 */
	public Resource getSubResourceInstance(final String identifier, final RESTRequest request) {
		// The audit is attached to the request before the permission check, so a refused read is
		// still recorded as a failure.
		final Audit audit = new Audit(
				String.format("Read client certificate '%s'", identifier), 
				String.format("Cannot read client certificate '%s'", identifier),
				AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ);
		request.setAudit(audit);
		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		final SecuredOperation operation = SecuredOperation.VIEW_CERTIFICATE;
		// Requires VIEW_CERTIFICATE before any lookup; a refusal becomes a forbidden error that
		// names the requested alias.
		if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, operation)) {
            audit.setFailNoPermission();
            throw new RESTForbiddenException(request
                    .localize(new LocalizableMessage("You do not have permission to view the certificate " +
                    		"'{0}'.", identifier)));
        }
		try {
			final SSLCertificateMetadata certMeta = privateKeyService.getPrivateKeyMetadataByAlias(identifier, ctx);
			// An unknown alias returns null, and no success or failure is recorded on the audit in
			// that case.
			if (certMeta == null) {
				return null;
			}
			// Success is recorded against the certificate id from the metadata, not against the
			// alias.
			audit.setSuccess(certMeta.getCertificateId());
			return new ClientCertificateV12_2_13(this, certMeta);
		} catch (HubPermissionException e) {
			audit.setFail(e);
			throw request.getRESTException(e);
		} catch (Exception e) {
			audit.setFail(e);
			LOG.error("Error reading client certificate", e);
			throw request.getRESTException(e);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
		// No permission check is made here, unlike the single read. A HubPermissionException from
		// the service is audited as a failure.
		final Audit audit = new Audit(
				"Read all client certificates",
				"Cannot read all client certificates", 
				AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ);
		request.setAudit(audit);
		try {
			final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
			audit.setAuthentication(ctx);
			final ArrayList<Resource> instances = new ArrayList<Resource>();
			// Each metadata entry is wrapped in a sub-resource, in the order the service returns
			// them.
			for (final SSLCertificateMetadata metadata : privateKeyService.getAllPrivateKeyMetadata(ctx)) {
				instances.add(new ClientCertificateV12_2_13(this, metadata));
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
	 * 
	 * {@inheritDoc}
	 */
	protected void dispatchPut(final RESTRequest request) {
		// The Audits collection is registered before anything can fail. Its first entry has an
		// empty success text and carries the caller's authentication; replaceOrCreatePrivateKeys
		// adds one entry per certificate.
		final Audits audits = new Audits();
		request.setAudit(audits);
		final Audit audit = audits.add(new Audit("", 
				"Cannot replace or create client certificates", 
				AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.UPDATE));
		LOG.debug("PUT called for ClientCertificatesV12_2_13");
		final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		try {
			// Passing true makes each alias be looked up, so entries for existing certificates
			// carry a certificateId and are updated rather than created.
			final List<PrivateKeyData> privateKeys = getPrivateKeysFromRequest(request, ctx, true);
			replaceOrCreatePrivateKeys(privateKeys, request, audits);
		} catch (Exception e) {
			LOG.error("Error upserting client certificates", e);
			throw request.getRESTException(e);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	protected final void dispatchPost(final RESTRequest request) {
		// Same audit set-up as dispatchPut, but the overall entry is a CREATE.
		final Audits audits = new Audits();
		request.setAudit(audits);
		final Audit audit = audits.add(new Audit("", 
				"Cannot create client certificates", 
				AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.CREATE));
		LOG.debug("POST called for ClientCertificatesV12_2_13");
		final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		try {
			// Passing false skips the per-alias lookup, so every entry has a null certificateId.
			// createPrivateKeys makes the existence check itself.
			final List<PrivateKeyData> privateKeys = getPrivateKeysFromRequest(request, ctx, false);
			createPrivateKeys(privateKeys, request, audits);
		} catch (Exception e) {
			LOG.error("Error creating client certificates", e);
			throw request.getRESTException(e);
		}
	}

	/**
	 * Creates the Certificate Data object from the request object
	 * 
	 * @return the cert data to create or update
	 * @exception RESTBadRequestException when an invalid certificate is passed in the request
	 *  or a duplicate is being posted.
	 */
	private List<PrivateKeyData> getPrivateKeysFromRequest(final RESTRequest request, PermissionContext ctx, 
			boolean replaceExisting)
			throws RESTBadRequestException, InputValidationException {
		// Keyed by alias, so a repeated name is detected, and ordered by insertion, so the
		// response follows request order. For example, two objects both named "a" fail on the
		// second with a bad request.
		final Map<String, PrivateKeyData> certificates = new LinkedHashMap<String, PrivateKeyData>();
		try {
			final List<JSONObject> certificateObjects = request.getRequestObjects(ClientCertificateV12_2_13.DESCRIPTOR);
			for (int i = 0; i < certificateObjects.size(); i++) {
				final JSONObject certJ = certificateObjects.get(i);
				// A missing "name" makes getString throw JSONException, which the catch below
				// reports as a bad request.
				final String alias = certJ.getString("name");
				final PrivateKeyData cert = getPrivateKeyDataFromJSON(certJ, alias, this.privateKeyService, replaceExisting, ctx, request);
				if (null != cert) {
					if (certificates.containsKey(cert.alias)) {
						throw new RESTBadRequestException(request
								.localize(new LocalizableMessage("Duplicate Certificate with Alias '{0}' in request.", cert.alias)));
					}
					certificates.put(cert.alias, cert);
				}
				// The alias checks run after the entry is stored in the map. A failure still
				// aborts the whole request before any certificate is written, because writes
				// happen only after parsing.
				if (ValidationUtils.identifierContainsNonPrintableChars(cert.alias)) {
					throw new RESTBadRequestException(request
							.localize(new LocalizableMessage("Certificate alias cannot contain non-printable characters", cert.alias)));
				}
				if (ValidationUtils.identifierContainsForbiddenChars(cert.alias)) {
					throw new RESTBadRequestException(request
							.localize(new LocalizableMessage("Certificate alias '{0}' contains one or more of " +
									"the following forbidden characters: {1}", 
									cert.alias, 
									StringUtils.join(ValidationUtils.IDENTIFIER_FORBIDDEN_CHARS, " "))));
				}
			}
		} catch (HubRuntimeException | JSONException e) {
			// HubRuntimeException and JSONException raised while parsing are reported as a bad
			// request that carries the exception message.
			throw new RESTBadRequestException(
					request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
		}
		// Returns a new list in request order, with at most one entry per alias.
		return new ArrayList<PrivateKeyData>(certificates.values());
	}

	/**
	 * Static and package-visible, taking the service and request as arguments instead of using
	 * instance state. When replaceExisting is set, the stored metadata pre-fills certificateId and
	 * alias; otherwise the result starts with every field null. The JSON "pemData" and "name"
	 * values are then laid over it.
	 */
	static PrivateKeyData getPrivateKeyDataFromJSON(final JSONObject certificateJ, 
			final String alias,
			final SSLPrivateKeyService privateKeyService,
			final boolean replaceExisting,
			final PermissionContext ctx, 
			final RESTRequest request) throws InputValidationException {
		PrivateKeyData certD;
		try {
			SSLCertificateMetadata certMeta = null;
			if (replaceExisting) {
				certMeta = privateKeyService.getPrivateKeyMetadataByAlias(alias, ctx);
			}
			certD = populatePrivateKeyData(certMeta);
		} catch (HubRuntimeException | HubPermissionException e) {
			throw new RESTBadRequestException(request
					.localize(new LocalizableMessage("Name '{0}' is not valid: {1}", alias, e.getLocalizedMessage())));
		}

		// allow this to be left empty.
		if (certificateJ.has("pemData")) {
			try {
				final String pemData = JSONUtils.getStringOrError(request, certificateJ, "pemData", alias);
				certD.pemData = pemData;
			} catch (RESTException e) {
				throw e;
			} catch (Exception e) {
				throw new RESTBadRequestException(request
						.localize(new LocalizableMessage("Value of client certificate '{0}' is not valid", alias)));
			}
		}
		// The JSON name overrides the alias copied from stored metadata; without it, the alias
		// argument is used.
		if (certificateJ.has("name")) {
			certD.alias = JSONUtils.getStringOrError(request, certificateJ, "name", alias);
		} else {
			certD.alias = alias;
		}
		// An empty name is rejected. For example, "name": "" gives a bad request asking for an
		// alias.
		if (certD.alias.length() == 0) {
			throw new RESTBadRequestException(
					request.localize(new LocalizableMessage("Client certificate must have an Alias")));
		}

		return certD;
	}

	/*
	 * Creates the given client certificates; fails with a conflict if any alias already exists.
	 */
	private void createPrivateKeys(final List<PrivateKeyData> privateKeys, final RESTRequest request, final Audits audits)
			throws Exception {
        // Every alias is checked before any certificate is created. If the third of three aliases
        // exists, the request fails with 409 and none of the three is stored.
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		for (PrivateKeyData certD : privateKeys) {
			SSLCertificateMetadata certMeta = privateKeyService.getPrivateKeyMetadataByAlias(certD.alias, ctx);
			if (certMeta != null) {
				throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("Client certificate with alias {0} already exists", certD.alias))));
			}
		}
		// Aliases collected here drive the follow-up GET that forms the response body.
		final ArrayList<String> ids = new ArrayList<String>(privateKeys.size());
		for (PrivateKeyData certD : privateKeys) {
			final String pemData = certD.pemData;
			final String alias = certD.alias;
			try {
				final Audit audit = audits.add(new Audit(
						String.format("Created client certificate '%s'", certD.alias), 
						String.format("Cannot create client certificate '%s'", certD.alias), 
						AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.CREATE));
				// Details are set first from the requested name, so a failure inside
				// createPrivateKeyForPEM still records which alias was involved. They are then
				// replaced with the metadata the service returns.
				audit.overrideDetails(getAuditCreationDetailsForPrivateKey(certD));
				SSLCertificateMetadata certMeta = privateKeyService.createPrivateKeyForPEM(pemData, alias, ctx);
				audit.overrideDetails(getAuditCreationDetailsForPrivateKey(certMeta));
				// The new id is written back into the entry.
				certD.certificateId = certMeta.getCertificateId();
				audit.setSuccess(certMeta.getCertificateId());
			} catch (DuplicateCertificateException e) {
				throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate is already in the key store."))));
			} catch (CertificateAliasException ce) {
				throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate name is already in the key store."))));
			} catch (MalformedKeyException mke) {
				throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Client certificate not found, or multiple keys found"))));
			} catch (HubRuntimeException e) {
				throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error creating client certificate {0}: {1}", alias, e.getMessage()))));

			}
			ids.add(alias);
		}
		// Set to 201 before the GET so the response reports creation while still carrying the
		// stored certificates.
		request.setResponseCode(RESTRequest.ResponseCode.CREATED);
		try {
			// Adds a READ audit for the follow-up GET. Its failure text picks singular or plural
			// from the id count: one id gives "Cannot read created client certificate".
			audits.add(new Audit(
					"", 
					String.format("Cannot read created client %s", ids.size() == 1 ? "certificate" : "certificates"),
					AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ));
			// Writes the stored certificates for exactly the aliases processed above as the
			// response body.
			dispatchGetOnRange(ids, request);
		} finally {
			// Restore this request's audits after the GET
			request.setAudit(audits);
		}
	}

	/**
	 * There is no up-front existence check here. Each entry is updated when
	 * getPrivateKeysFromRequest found a stored certificateId, and created otherwise. The response
	 * code is left at its default rather than set to 201.
	 */
	private void replaceOrCreatePrivateKeys(final List<PrivateKeyData> certs, final RESTRequest request, final Audits audits)
			throws Exception {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		final ArrayList<String> ids = new ArrayList<String>(certs.size());
		for (PrivateKeyData certD : certs) {
			final String pemData = certD.pemData;
			final String alias = certD.alias;
			try {
				if (certD.certificateId != null) {
					final Audit audit = audits.add(new Audit(
							String.format("Replaced client certificate '%s'", certD.alias), 
							String.format("Cannot replace client certificate '%s'", certD.alias),
							AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.UPDATE));
					// The object id is set before the service call, so a failed update is audited
					// against the right certificate.
					audit.setObjectID(certD.certificateId);
					LOG.info("Replacing existing client certificate " + certD.alias);
					// The stored metadata is captured, and the name change recorded, before the
					// update; afterwards the full before/after diff is recorded against that
					// snapshot.
					SSLCertificateMetadata existingCert = updateAuditChanges(audit, certD);
					SSLCertificateMetadata updatedCert = privateKeyService
							.updatePrivateKey(certD.certificateId, pemData, alias, ctx);
					updateAuditChanges(audit, existingCert, updatedCert);
					audit.setSuccess();
				} else {
					final Audit audit = audits.add(new Audit(
							String.format("Created client certificate '%s'", certD.alias), 
							String.format("Cannot create client certificate '%s'", certD.alias),
							AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.CREATE));
					audit.overrideDetails(getAuditCreationDetailsForPrivateKey(certD));
					// Creation follows the same two-step audit detail pattern as
					// createPrivateKeys.
					SSLCertificateMetadata certMeta = privateKeyService.createPrivateKeyForPEM(pemData, alias, ctx);
					audit.overrideDetails(getAuditCreationDetailsForPrivateKey(certMeta));
					audit.setSuccess(certMeta.getCertificateId());
				}
			} catch (DuplicateCertificateException e) {
				// Same exception mapping as createPrivateKeys, except the 500 message says
				// replacing. Entries already processed earlier in the loop are not undone.
				throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate is already in the key store."))));
			} catch (CertificateAliasException ce) {
				throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate name is already in the key store."))));
			} catch (MalformedKeyException mke) {
				throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Client certificate not found, or multiple keys found"))));
			} catch (HubRuntimeException e) {
				throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error replacing client certificate {0}: {1}", alias, e.getMessage()))));

			}
			// The alias from the request is used for the GET, so a renamed certificate is read
			// back under its new name.
			ids.add(certD.alias);
		}
		try {
			audits.add(new Audit(
					"", 
					String.format("Cannot read replaced or created client %s", ids.size() == 1 ? "certificate" : "certificates"),
					AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.READ));
			dispatchGetOnRange(ids, request);
		} finally {
			// Restore this request's audits after the GET
			request.setAudit(audits);
		}
	}

	/**
	 * Builds the audit details for a client certificate about to be created.
	 */
	private static JSONObject getAuditCreationDetailsForPrivateKey(PrivateKeyData certD) {
		// Only the requested name is known before creation; a null alias is stored as an empty
		// string.
		JSONObject aCertificate = new JSONObject();
		aCertificate.put("name", certD.alias != null ? certD.alias : "");
		return aCertificate;
	}

	/**
	 * Builds the audit details for a created client certificate.
	 */
	private static JSONObject getAuditCreationDetailsForPrivateKey(SSLCertificateMetadata certMeta) {
		// Optional fields are added only when non-null. Validity dates are written as ISO text in
		// GMT, and both fingerprints are included when present.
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

	/**
	 * Records the name change in the audit and returns the existing certificate metadata, if any.
	 */
	private static SSLCertificateMetadata updateAuditChanges(Audit audit, PrivateKeyData certD) {
		// Looks up the stored metadata by certificateId through Audit.getPrivateKeyMetaData. A
		// null entry or an unknown id returns null and records nothing.
		SSLCertificateMetadata existingPrivateKey = null;
		if (certD != null) {
			existingPrivateKey = Audit.getPrivateKeyMetaData(certD.certificateId);
			if (existingPrivateKey != null) {
					audit.recordChange("name", existingPrivateKey.getAlias(), certD.alias);
			} 
		}
		return existingPrivateKey;
	}
	
	/**
	 * Records the changes between the existing and the updated certificate in the audit.
	 */
	private static void updateAuditChanges(Audit audit, SSLCertificateMetadata existingCertificate, SSLCertificateMetadata updatedCert) {
		// Nothing is recorded unless both snapshots exist. "name" is recorded again here with the
		// alias the service actually stored.
		if (existingCertificate != null && updatedCert != null) {
			audit.recordChange("name", existingCertificate.getAlias(), updatedCert.getAlias());
			audit.recordChange("validFrom", existingCertificate.getValidFrom(), updatedCert.getValidFrom());
			audit.recordChange("validTo", existingCertificate.getValidTo(), updatedCert.getValidTo());
			audit.recordChange("fingerprintSHA256", existingCertificate.getSha256Fingerprint(), updatedCert.getSha256Fingerprint());
			audit.recordChange("fingerprintSHA1", existingCertificate.getSha1Fingerprint(), updatedCert.getSha1Fingerprint());
			audit.recordChange("issuer", existingCertificate.getIssuer(), updatedCert.getIssuer());
			audit.recordChange("subject", existingCertificate.getSubject(), updatedCert.getSubject());
		}
	}
	
	/**
	 * Static and package-visible, for updating one certificate that already exists. It takes its
	 * service and audits as arguments and adds its own UPDATE audit carrying the caller's
	 * authentication.
	 */
	static void updatePrivateKey(final SSLPrivateKeyService privateKeyService, 
			final PrivateKeyData certD, final RESTRequest request, final Audits audits) throws Exception {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		final String pemData = certD.pemData;
		final Audit audit = audits.add(new Audit(
				String.format("Updated client certificate '%s'", certD.alias), 
				String.format("Cannot update client certificate '%s'", certD.alias),
				AuditObjectType.CLIENT_CERTIFICATE, AuditOperation.UPDATE));
		audit.setAuthentication(ctx);
		// A null certificateId means the alias lookup found nothing. The request is rejected with
		// 400 before any service call.
		if (certD.certificateId == null) {
			throw request.getRESTException(new RESTBadRequestException(request.localize(
					new LocalizableMessage("Client certificate {0} cannot be updated because it doesn't already exist.", certD.alias))));
		}
		audit.setObjectID(certD.certificateId);
		try {
			// The before snapshot is taken ahead of the update so the diff compares stored values
			// with the result.
			SSLCertificateMetadata existingCert = updateAuditChanges(audit, certD);
			SSLCertificateMetadata updatedCert = privateKeyService.updatePrivateKey(certD.certificateId,
					pemData, certD.alias, ctx);
			updateAuditChanges(audit, existingCert, updatedCert);
			// Messages are rewritten with the alias the service returned, so the audit names the
			// stored certificate rather than the requested name.
			audit.overrideMessages(String.format("Updated client certificate '%s'", updatedCert.getAlias()), 
					String.format("Cannot update client certificate '%s'", updatedCert.getAlias()));
			audit.setSuccess();
		} catch (DuplicateCertificateException e) {
			// Same exception mapping as the collection writes, with an "updating" message for
			// other hub errors.
			throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate is already in the key store."))));
		} catch (CertificateAliasException ce) {
			throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("This client certificate name is already in the key store."))));
		} catch (MalformedKeyException mke) {
			throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Client certificate not found, or multiple keys found"))));
		} catch (HubRuntimeException e) {
			throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error updating client certificate {0}: {1}", certD.alias, e.getMessage()))));
	
		}
	}

	/**
	 * Null metadata yields an entry with every field null, which later means create. Otherwise
	 * only id and alias are copied; pemData is never set here.
	 */
	private static PrivateKeyData populatePrivateKeyData(final SSLCertificateMetadata certMeta) {
		PrivateKeyData dataD = new PrivateKeyData();
		if (certMeta != null ) {
			dataD.certificateId = certMeta.getCertificateId();
			dataD.alias = certMeta.getAlias();
		}
		return dataD;
	}

	/**
	 * A mutable holder that passes one certificate from parsing to the write step. A null
	 * certificateId means create; a non-null one means update that stored certificate.
	 */
	protected static final class PrivateKeyData {
		Integer certificateId;
		String alias;
		String pemData;


		@Override
		public String toString() {
			return "PrivateKeyData { certificateId=" + certificateId + ", alias='" + alias + "', pemData='"
					+ pemData + "' }";
		}
	}

}
