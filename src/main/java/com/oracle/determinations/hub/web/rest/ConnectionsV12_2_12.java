/*
 * Serves the REST collection of hub connections (data services). GET reads one connection or lists
 * them all, and only three service types are ever shown. PUT creates or replaces connections from
 * a JSON array; POST only creates them. Both write paths first parse and validate every object
 * through getDataServicesFromRequest and getDataServiceFromJSON into ConnectionData records,
 * building a JSON audit summary per name. They then turn each record into a DataService with
 * populateDataService, store it, set the password and secrets in separate calls, refresh the
 * cache, and answer by re-reading the written names. Each entry point attaches its Audit or Audits
 * to the request before doing any work.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection resource whose items are ConnectionV12_2_12 instances built from stored DataService
 * objects. The static helpers getAllCollectionNames, getDataServiceFromJSON and updateConnections
 * are package-visible, and the nested ConnectionData is protected.
 */
public final class ConnectionsV12_2_12 extends CollectionResource {
    private static final Logger LOG = LogManager.getLogger(ConnectionsV12_2_12.class);
    static final String CONNECTIONS = "connections";
    /**
     * The collection name and the URI segment are both "connections". The child descriptor also
     * defines the shape of the request objects read in getDataServicesFromRequest. Only GET, PUT
     * and POST are listed, so no other method is declared for this collection.
     */
    static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(CONNECTIONS, CONNECTIONS, "Intelligent Advisor Hub connection management", ConnectionV12_2_12.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.POST));

    /**
     * Fetched from the ServiceLocator singleton when the resource is constructed. Instance methods
     * use it; the static helpers cannot see it, so they take the service as a parameter or look it
     * up again.
     */
    private final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    /**
     * Zero-length array passed to List.toArray so that a String[] of the right size is allocated
     * for dispatchGetOnRange.
     */
    private static final String[] EMPTY_STRING = new String[0];
    /**
     * Acts both as the read filter in the two GET methods and as the accepted set in
     * validateDataService. Any DataServiceType outside it is hidden from reads and rejected on
     * write. The static block fills it once, and no shown code changes it after that.
     */
    private static final Set<DataServiceType> SUPPORTED_SERVICE_TYPES = new HashSet<>();

    static {
        SUPPORTED_SERVICE_TYPES.add(DataServiceType.WEB_SERVICE);
        SUPPORTED_SERVICE_TYPES.add(DataServiceType.METADATA_ONLY_SERVICE);
        SUPPORTED_SERVICE_TYPES.add(DataServiceType.RIGHT_NOW);
    }

    public ConnectionsV12_2_12(String uriName, Resource parent) {
        super(uriName, parent);
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /*
     * override super
     */
    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        // The audit is attached before the permission check, so a refused read is still recorded.
        // After the check, null is returned for an unknown name, an unsupported type and a refused
        // lookup; other lookup failures are thrown.
        Audit audit = new Audit("Read connection", "Cannot read connection", AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
        request.setAudit(audit);
        if (identifier != null) {
            // When identifier is null, the generic messages set in the constructor stay in place.
            audit.overrideMessages(
                    String.format("Read connection '%s'", identifier),
                    String.format("Cannot read connection '%s'", identifier)
            );
        }
        // The caller's permission context is recorded on the audit before the check, so a refused
        // read still names who asked.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        SecuredOperation op = SecuredOperation.VIEW_DATASERVICE_DETAIL;
        // Needs VIEW_DATASERVICE_DETAIL for any single read, checked before the lookup. Refusal
        // becomes a forbidden error carrying the identifier, and the lookup is never made.
        if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
            audit.setFailNoPermission();
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("You do not have permission to view the connection '{0}'.", identifier)));
        }
        try {
            // The caller's context is passed to the lookup, so a HubPermissionException from it is
            // handled separately from a missing record.
            DataService ds = dataServiceService.getByName(identifier, ctx);
            // A stored service of a type outside SUPPORTED_SERVICE_TYPES gives the same null
            // result as a name that does not exist.
            if (ds == null || !SUPPORTED_SERVICE_TYPES.contains(ds.getType())) {
                return null;
            }
            // The object id is recorded only on success, because only here is a stored service
            // known.
            audit.setObjectID(ds.getId());
            audit.setSuccess();
            return new ConnectionV12_2_12(this, ds);
        } catch (HubPermissionException e) {
            audit.setFail(e);
            return null;
        } catch (Exception e) {
            audit.setFail(e.getMessage());
            throw request.getRESTException(e);
        }
    }

    /**
     * override super
     */
    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        // Unlike the single read, no explicit permission check is made here. The caller's context
        // is only handed to getAll.
        Audit audit = new Audit("Read all connections", "Cannot read all connections", AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
        request.setAudit(audit);
        try {
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);
            ArrayList<Resource> instances = new ArrayList<Resource>();
            // Filters with the same type set as getSubResourceInstance, so a listing and a single
            // read agree on which connections are visible.
            for (DataService ds : dataServiceService.getAll(ctx, null)) {
                if (SUPPORTED_SERVICE_TYPES.contains(ds.getType())) {
                    instances.add(new ConnectionV12_2_12(this, ds));
                }
            }
            // Success is recorded only after the whole loop, so a failure part way through leaves
            // the audit unset as successful.
            audit.setSuccess();
            return instances;
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // we don't have any property in this resource
        return null;
    }

    // we don't have any property in this resource, so we just show everything!
    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    /**
     * Handle a PUT request.
     *
     * @param request  The REST request.
     */
    @Override
    protected void dispatchPut(RESTRequest request) {
        // The Audits container holds one batch-level entry, then one entry per written connection,
        // and finally a read entry for the response.
        Audits audits = new Audits();
        request.setAudit(audits);
        // The positive message is empty because this entry only reports failures that happen
        // before any per-connection audit is added.
        Audit audit = audits.add(new Audit("", "Cannot create or replace one or more connections", AuditObjectType.CONNECTION, AuditOperation.UPDATE));
        // Keyed by service name in request order. The parse step fills it and the write step reads
        // it, to attach each connection's JSON summary to its own audit.
        Map<String,JSONObject> aConnectionByName = new LinkedHashMap<String,JSONObject>();
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("PUT called for ConnectionsV12_2_12");

        try {
            // The collection names are loaded once, before parsing, so that validateCollections
            // can check every object against the same set.
            Set<String> collectionSet = getAllCollectionNames();
            // Passing true makes each object start from the stored connection of the same name.
            // Keys left out of the JSON therefore keep their stored values instead of the
            // defaults.
            List<ConnectionData> connections = getDataServicesFromRequest(collectionSet, request, true, aConnectionByName);
            replaceOrCreateConnections(connections, request, audits, aConnectionByName);
        } catch (HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * Handle a POST request to this API.
     *
     * @param request  The REST request.
     */
    @Override
    protected final void dispatchPost(RESTRequest request) {
        // Same flow as dispatchPut, but nothing is looked up or replaced.
        Audits audits = new Audits();
        request.setAudit(audits);
        // Uses the CREATE operation, where PUT uses UPDATE.
        Audit audit = audits.add(new Audit("", "Cannot create one or more connections", AuditObjectType.CONNECTION, AuditOperation.CREATE));
        Map<String,JSONObject> aConnectionByName = new LinkedHashMap<String,JSONObject>();
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("POST called for ConnectionsV12_2_12");
        try {
            Set<String> collectionSet = getAllCollectionNames();
            // With false, every object starts from ConnectionData.defaultData(), and
            // createConnections later rejects any name that already exists.
            List<ConnectionData> connections = getDataServicesFromRequest(collectionSet, request, false, aConnectionByName);

            createConnections(connections, request, audits, aConnectionByName);
        } catch (HubPermissionException e) {
            // As in dispatchPut, only a permission failure is written onto the current audit here.
            audits.current().setFail(e);
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        } catch (Exception e) {
            LOG.error("Error creating connections", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * Returns the names of all collections, read with the internal system permission context
     * rather than the caller's. Duplicate names collapse in the set, and matching is exact and
     * case-sensitive.
     */
    static Set<String> getAllCollectionNames() throws HubRuntimeException {
        try {
            HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
            // The list size is reused below so the HashSet is sized before it is filled.
            List<HubCollection> allCollections = collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
            Set<String> collectionSet = new HashSet<String>(allCollections.size());

            for (HubCollection c : allCollections) {
                collectionSet.add(c.getName());
            }
            return collectionSet;
        } catch (HubPermissionException e) {
            // The checked permission exception is wrapped, so callers only need to handle
            // HubRuntimeException, as the declared throws clause shows.
            throw new HubRuntimeException("Error getting all collections", e);
        }
    }

    /**
     * Get the desired connection state from the JSON in the request.
     * @param collectionSet         The names of all existing collections.
     * @param request               The current rest request.
     * @param replaceExisting       Whether existing connections are looked up and replaced.
     * @param aConnectionByName     The JSON objects describing the action taken per connection, keyed by name.
     *                              Used for auditing.
     * @return  The connections described in the request.
     * @throws RESTBadRequestException If the request is not valid.
     */
    private List<ConnectionData> getDataServicesFromRequest(Set<String> collectionSet, RESTRequest request, boolean replaceExisting, Map<String,JSONObject> aConnectionByName)
            throws RESTBadRequestException, InputValidationException {
        // A LinkedHashMap keeps request order. The returned list, and so the order in which
        // connections are written and read back, follows the order of the JSON array.
        Map<String,ConnectionData> services = new LinkedHashMap<String, ConnectionData>();

        DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        try {
            // Each element is one connection object described by the child resource's descriptor.
            List<JSONObject> connectionObjects = request.getRequestObjects(ConnectionV12_2_12.DESCRIPTOR);
            for (int i = 0; i < connectionObjects.size(); i++) {
                // A fresh audit summary is made for each object and is only kept when a
                // ConnectionData comes back for it.
                JSONObject aConnection = new JSONObject();
                JSONObject connJ = connectionObjects.get(i);
                // If reading serviceName raises JSONException, the catch below turns it into a bad
                // request for the whole call.
                String serviceName = connJ.getString("serviceName");
                ConnectionData conn = getDataServiceFromJSON(connJ, serviceName, collectionSet, dataServiceService, replaceExisting, ctx, request, aConnection);
                if (conn != null) {
                    // A repeated name rejects the whole request. For example, with two objects
                    // both named "A", the second throws here before anything is written, because
                    // all writing happens after parsing finishes.
                    if (services.containsKey(conn.serviceName)) {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Duplicate Connection with ServiceName '{0}' in request.", conn.serviceName)));
                    }
                    services.put(conn.serviceName, conn);
                    aConnectionByName.put(conn.serviceName, aConnection);
                }
            }
        } catch (HubRuntimeException | JSONException e) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
        }
        return new ArrayList<ConnectionData>(services.values());
    }

    /**
     * Extract connection data from JSON object. NB: if replacing is true and service name is missing
     * then the data service object will be one provided in this method.
     *  @param serviceJ
     * @param serviceName
     * @param collectionSet
     * @param dataServiceService
     * @param replaceExisting
     * @param ctx
     * @param request
     * @param aConnection
     */
    static ConnectionData getDataServiceFromJSON(JSONObject serviceJ, String serviceName, Set<String> collectionSet, DataServiceService dataServiceService, boolean replaceExisting, PermissionContext ctx, RESTRequest request, JSONObject aConnection)
            throws InputValidationException {

        // The validator stores a localized error under the field key passed to each validate call.
        // Every failure below reads the error back with that same key.
        DataServiceValidator validator = new DataServiceValidator();
        final ConnectionData conn;
        // Set only when an existing connection changes type. It triggers the metadata requirement
        // further down.
        boolean serviceTypeTransition = false;

        try {
            // for put operation first try to get any data service info from the enterprise
            // based on service name if it is provided in the json.
            DataService ds = replaceExisting ? dataServiceService.getByName(serviceName, ctx) : null;
            // With no stored service (always the case on POST), this yields the defaults;
            // otherwise it yields a copy of the stored state, which the JSON then overrides key by
            // key.
            conn = populateConnectionData(ds);

            // A serviceName key in the JSON replaces the parameter value. It must pass the
            // validator and the duplicate-name check before it is used.
            if (serviceJ.has("serviceName")) {
                serviceName = serviceJ.getString("serviceName");
                if (!validator.validateServiceName(serviceName, "serviceName")) {
                    throw new RESTBadRequestException(request.localize((Localizable) validator.getLocaliserErrors().get("serviceName")));
                }
                // Passes the id of the stored service found above, or null when none was found or
                // nothing was looked up.
                ConnectionsResource.checkDuplicateServiceName(request, serviceName, ds == null ? null : ds.getId(), dataServiceService);
            }
            // When the JSON has no serviceName key, the parameter value is kept as the name.
            conn.serviceName = serviceName;
        } catch (HubRuntimeException | HubPermissionException e) {
            // Lookup, permission and duplicate-check failures all become a bad request that names
            // the service.
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("ServiceName '{0}' is not valid: {1}", serviceName, e.getLocalizedMessage())));
        }
        // The summary records the final name, which may come from the parameter or from the JSON.
        aConnection.put("serviceName", conn.serviceName);

        if (serviceJ.has("serviceType")) {
            // The previous type is captured before it is overwritten, so a type change can be
            // detected. On POST it is null, because the defaults leave serviceType unset.
            String oldServiceType = conn.serviceType;
            // we need to make sure we can't select an unsupported/unknown connection prior to check for transitions.
            conn.serviceType = DataServiceType.fromJSONString(JSONUtils.getStringOrError(request, serviceJ, "serviceType", serviceName)).toString();
            // Rejects a null or unsupported type, and any type change other than between web
            // service and metadata-only.
            validateDataService(conn.serviceType, oldServiceType, request);

            // A null old type (creation) never counts as a transition. For example, stored
            // WEB_SERVICE with JSON metadata-only sets the flag; the same type sent again does
            // not.
            if (oldServiceType != null && !conn.serviceType.equals(oldServiceType)) {
                serviceTypeTransition = true;
            }
            aConnection.put("serviceType", conn.serviceType);
        }

        // When collections is absent, the list copied from the stored service, or the default, is
        // kept unchanged.
        JSONArray collectionsArr = serviceJ.optJSONArray("collections");
        if (collectionsArr != null) {
            List<String> collections = new ArrayList<String>(collectionsArr.length());

            // Every element must read as a string. The error reports the index j of the bad
            // element.
            for (int j = 0; j < collectionsArr.length(); j++) {
                try {
                    String role = collectionsArr.getString(j);
                    collections.add(role);
                } catch (JSONException ex) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection {0} of connection '{1}' is not valid", j, serviceName)));
                }
            }
            // Rejects an empty list or any name not in collectionSet. The list is returned as
            // given, duplicates included.
            conn.collections = validateCollections(collections, collectionSet, request);
            aConnection.put("collections", conn.collections);
        }

        JSONObject metadataJ;
        // The metadata value may be JSON null. A null value, or one without staticMetadata, leaves
        // the held metadata unchanged.
        if (serviceJ.has("metadata")) {
            metadataJ = JSONUtils.nullableObjectOrError(request, serviceJ, "metadata", serviceName);
            if (metadataJ != null && metadataJ.has("staticMetadata")) {
                // The raw text is stored first. extractMetadataVersion then replaces it with the
                // parsed content and sets version from it.
                conn.metadata = JSONUtils.getStringOrError(request, metadataJ, "staticMetadata", serviceName);
                extractMetadataVersion(serviceName, conn, request);

                // The summary records the metadata after extraction, together with the derived
                // schema version.
                JSONObject aMetaData = new JSONObject();
                aConnection.put("metadata", aMetaData);
                aMetaData.put("staticMetadata", conn.metadata);
                aMetaData.put("schemaVersion", conn.version);
            }
        }

        JSONObject serviceCloudJ = null;
        // A JSON null clears the connection fields used by the serviceCloud block; url becomes ""
        // rather than null.
        if (serviceJ.has("serviceCloud")) {
            if (serviceJ.isNull("serviceCloud")) {
                // null them out
                conn.url = "";
                // These resets run before either sub-object is applied. So a null serviceCloud
                // together with a webService object still ends with the webService values.
                conn.useTrustStore = false;
                conn.privateKeyName = null;
                conn.serviceUser = null;
                conn.servicePassword = null;
                conn.cxSiteName = null;
                conn.sharedSecret = null;
                conn.rnSharedSecret = null;
            } else {
                // A non-null value must be an object, or getObjectOrError reports an error for
                // this service name.
                serviceCloudJ = JSONUtils.getObjectOrError(request, serviceJ, "serviceCloud", serviceName);
            }
        }

        JSONObject webServiceJ = null;
        // A JSON null clears the web-service fields, but wssUseType is reset to ALL rather than
        // null, matching the defaults.
        if (serviceJ.has("webService")) {
            if (serviceJ.isNull("webService")) {
                //null them out
                conn.url = "";
                conn.useTrustStore = false;
                conn.privateKeyName = null;
                conn.serviceUser = null;
                conn.servicePassword = null;
                // Keeping a non-null wssUseType lets the WEB_SERVICE checks below call
                // WSSecurityUseType.fromString on it.
                conn.wssUseType = WSSecurityUseType.ALL.toString();
                conn.useWSSTimestamp = null;
                conn.bearerTokenParam = null;
                conn.soapActionPattern = null;
            } else {
                // A non-null value must be an object; it is applied after both null-reset steps.
                webServiceJ = JSONUtils.getObjectOrError(request, serviceJ, "webService", serviceName);
            }
        }

        JSONObject aServiceCloud;
        // Each key is applied only when present, so omitted keys keep the stored or default value.
        // Both this block and the webService block write the same url, user and password fields.
        if (serviceCloudJ != null) {
            aServiceCloud = new JSONObject();
            aConnection.put("serviceCloud", aServiceCloud);

            // The URL is recorded in the summary before validation; an invalid URL then fails the
            // whole request.
            if (serviceCloudJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, serviceCloudJ, "url", serviceName);
                aServiceCloud.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("serviceUrl")));
                }
            }

            // Read when the key is present, and also when no value is held yet, with false passed
            // as the fallback.
            if (serviceCloudJ.has("usePrivateCertificateFlag") || conn.useTrustStore == null) {
                conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, serviceCloudJ, "usePrivateCertificateFlag", false, serviceName);
                aServiceCloud.put("usePrivateCertificatesFlag", conn.useTrustStore);
            }

            // A present username must be a string and must pass validateServiceUser.
            if (serviceCloudJ.has("username")) {
                conn.serviceUser = JSONUtils.getStringOrError(request, serviceCloudJ, "username", serviceName);
                aServiceCloud.put("username", conn.serviceUser);
                if (!validator.validateServiceUser(conn.serviceUser, "serviceUser", false)) {
                    throw new RESTBadRequestException(request.localize((Localizable) validator.getLocaliserErrors().get("serviceUser")));
                }
            }

            // The summary records only the word "update", never the password text itself.
            if (serviceCloudJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, serviceCloudJ, "password", serviceName);
                aServiceCloud.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "servicePassword")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("servicePassword")));
                }
            }

            // The site name is validated with validateCxSiteName under the key "cxSiteName".
            if (serviceCloudJ.has("cxSiteName")) {
                conn.cxSiteName = JSONUtils.getStringOrError(request, serviceCloudJ, "cxSiteName", serviceName);
                aServiceCloud.put("cxSiteName", conn.cxSiteName);
                if (!validator.validateCxSiteName(conn.cxSiteName, "cxSiteName")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("cxSiteName")));
                }
            }

            // As with the password, the summary records "update" instead of the secret value.
            if (serviceCloudJ.has("sharedSecret")) {
                conn.sharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "sharedSecret", serviceName);
                aServiceCloud.put("sharedSecret", "update");
                if (!validator.validateSharedSecret(conn.sharedSecret, "sharedSecret")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("sharedSecret")));
                }
            }

            // Uses the same validateSharedSecret check as sharedSecret, under its own error key.
            if (serviceCloudJ.has("rnSharedSecret")) {
                conn.rnSharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "rnSharedSecret", serviceName);
                aServiceCloud.put("rnSharedSecret", "update");
                if (!validator.validateSharedSecret(conn.rnSharedSecret, "rnSharedSecret")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("rnSharedSecret")));
                }
            }
        }

        JSONObject aWebService;
        // Applies the webService keys in the same present-key-only way as the serviceCloud block.
        if (webServiceJ != null) {
            aWebService = new JSONObject();
            aConnection.put("webService", aWebService);

            // Overwrites any url set by the serviceCloud block in the same request, because this
            // block runs second.
            if (webServiceJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, webServiceJ, "url", serviceName);
                aWebService.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("serviceUrl")));
                }
            }

            // Same fallback rule as in the serviceCloud block: read when present or when nothing
            // is held, with false as the fallback.
            if (webServiceJ.has("usePrivateCertificateFlag") || conn.useTrustStore == null) {
                conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, webServiceJ, "usePrivateCertificateFlag", false, serviceName);
                aWebService.put("usePrivateCertificatesFlag", conn.useTrustStore);
            }

            if (webServiceJ.has("username")) {
                // Unlike the serviceCloud block, the username may be JSON null here, which clears
                // it. It is only validated later, and only when WS-Security is not NONE.
                conn.serviceUser = JSONUtils.nullableStringOrError(request, webServiceJ, "username", serviceName);
                aWebService.put("username", conn.serviceUser);
            }

            // The password is validated as soon as it is present; the summary again records only
            // "update".
            if (webServiceJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, webServiceJ, "password", serviceName);
                aWebService.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "servicePassword")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("servicePassword")));
                }
            }

            // The text is parsed by WebDataServiceVersion.fromString and stored as its
            // getVersion() form. A value it rejects with IllegalArgumentException becomes a bad
            // request.
            if (webServiceJ.has("schemaVersion")) {
                try {
                    conn.version = WebDataServiceVersion.fromString(JSONUtils.getStringOrError(request, webServiceJ, "schemaVersion", serviceName)).getVersion();
                    aWebService.put("schemaVersion", conn.version);
                } catch (IllegalArgumentException e) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Web service version of connection '{0}' is not valid", serviceName)));
                }
            }

            // Read when present or when unset, with ALL as the fallback. The value is normalized
            // through WSSecurityUseType.fromString and toString before it is stored.
            if (webServiceJ.has("useWSS") || conn.wssUseType == null) {
                try {
                    conn.wssUseType = WSSecurityUseType.fromString(JSONUtils.defaultStringOrError(request, webServiceJ, "useWSS", WSSecurityUseType.ALL.toString(), serviceName)).toString();
                    aWebService.put("useWSS", conn.wssUseType);
                } catch (IllegalArgumentException e) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Web service version of connection '{0}' is not valid", serviceName)));
                }
            }

            // Read when present or when unset, with false as the fallback.
            if (webServiceJ.has("useWSSTimestampFlag") || conn.useWSSTimestamp == null) {
                conn.useWSSTimestamp = JSONUtils.defaultBooleanOrError(request, webServiceJ, "useWSSTimestampFlag", false, serviceName);
                aWebService.put("useWSSTimestampFlag", conn.useWSSTimestamp);
            }

            // May be set to null to clear it; only a non-null value is validated.
            if (webServiceJ.has("bearerTokenName")) {
                conn.bearerTokenParam = JSONUtils.nullableStringOrError(request, webServiceJ, "bearerTokenName", serviceName);
                aWebService.put("bearerTokenName", conn.bearerTokenParam);
                if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("bearerTokenName")));
                }
            }

            // Validated even when null, so whether an empty pattern is allowed is up to
            // validateSOAPActionPattern.
            if (webServiceJ.has("soapActionPattern")) {
                conn.soapActionPattern = JSONUtils.nullableStringOrError(request, webServiceJ, "soapActionPattern", serviceName);
                aWebService.put("soapActionPattern", conn.soapActionPattern);
                if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("soapActionPattern")));
                }
            }
        }

        // We are transitioning to a metadata service so we need to ensure we have metadata, although it
        // may have been uploaded in the json.
        if (serviceTypeTransition && DataServiceType.fromString(conn.serviceType) == DataServiceType.METADATA_ONLY_SERVICE) {
            // The metadata may be held from the stored service or may have just arrived in the
            // JSON; with neither, the type change is refused.
            if (conn.metadata == null) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Metadata service type does not contain any metadata content")));
            }
            // Extraction runs again on whatever metadata is held, so conn.version is derived from
            // it for the new type.
            extractMetadataVersion(serviceName, conn, request);
        }

        // check based on service type
        if (DataServiceType.fromString(conn.serviceType) == DataServiceType.WEB_SERVICE) {

            // These checks run on the merged state, not just on the keys sent. For example, a PUT
            // that only sends useWSS still has the stored URL, user and password checked here.
            if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("serviceUrl")));
            }

            // With any WS-Security use other than NONE, both a username and a password must be
            // held.
            if (WSSecurityUseType.fromString(conn.wssUseType) != WSSecurityUseType.NONE) {
                if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("username")));
                }
                // The password may come from the stored service; populateConnectionData leaves it
                // null when decoding fails.
                if (!validator.validateServicePassword(conn.servicePassword, "password")) {
                    throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("password")));
                }
            }
            if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("bearerTokenName")));
            }
            if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern")) {
                throw new RESTBadRequestException(request.localize((Localizable) validator.getLocaliserErrors().get("soapActionPattern")));
            }
            // With NONE, credentials and the timestamp flag are cleared, so none are stored for
            // that connection.
            if (WSSecurityUseType.fromString(conn.wssUseType) == WSSecurityUseType.NONE) {
                conn.serviceUser = null;
                conn.servicePassword = null;
                conn.useWSSTimestamp = false;
            }
        } else if (DataServiceType.fromString(conn.serviceType) == DataServiceType.RIGHT_NOW) {
            // check basic authentication params are valid
            if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                // A username is always required for RIGHT_NOW, but the password is checked only
                // when one is held.
                throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("username")));
            }
            if (conn.servicePassword != null && !validator.validateServicePassword(conn.servicePassword, "password")) {
                throw new RESTBadRequestException(request.localize((Localizable)validator.getLocaliserErrors().get("password")));
            }
        }
        // Metadata-only connections get no type-specific checks beyond the transition check above.
        return conn;
    }

    /**
     * Splits the connection's metadata into the metadata content and its version.
     * @param serviceName
     * @param conn
     * @param request
     */
    private static void extractMetadataVersion(String serviceName, ConnectionData conn, RESTRequest request) {
        // Any failure in parsing or in reading the version, of any exception type, is reported as
        // invalid metadata for this service.
        try {
            MetadataDetails details = MetadataDetails.parseResponse(conn.metadata);
            // conn.metadata is replaced by the content part of the parsed details, so calling this
            // twice parses the already-extracted text.
            conn.metadata = details.getMetadataResponse();
            conn.version = details.getVersion().toString();
        } catch (Exception ex) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Metadata of connection '{0}' is not valid", serviceName)));
        }
    }

    private static List<String> validateCollections(List<String> collections, Set<String> collectionSet, RESTRequest request) throws RESTException {
        final List<String> collNames;

        // An empty array is rejected; only an absent key keeps the previous list.
        if (collections.isEmpty()) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("At least one collection must be selected.")));
        }
        // Each name must exactly match an existing collection name. Duplicates pass, and
        // populateDataService later collapses them through a TreeSet; for example ["B","A","B"] is
        // stored as {A, B}.
        for (String collName : collections) {
            if (!collectionSet.contains(collName)) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not exist.", collName)));
            }
        }
        collNames = collections;
        return collNames;
    }

    private static void validateDataService(String newDataService, String currDataService, RESTRequest request) throws RESTException {
        // A null type can reach here on POST when serviceType is sent as a value that parses to
        // null.
        if (newDataService == null) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("ServiceType must be specified")));
        }
        DataServiceType newServiceType = DataServiceType.fromString(newDataService);
        // The error message shows the parsed type, not the raw JSON text.
        if (!SUPPORTED_SERVICE_TYPES.contains(newServiceType)) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("The serviceType value '{0}' is not supported.", newServiceType)));
        }

        // Only a change of an existing type is restricted. A new connection may take any supported
        // type.
        if (currDataService != null) {
            DataServiceType serviceType = DataServiceType.fromString(currDataService);
            if (serviceType != newServiceType) {
                // only web service <-> metadata only transitions are allowed
                if ((serviceType != DataServiceType.WEB_SERVICE || newServiceType != DataServiceType.METADATA_ONLY_SERVICE) &&
                        (serviceType != DataServiceType.METADATA_ONLY_SERVICE || newServiceType != DataServiceType.WEB_SERVICE)) {
                    // For example, WEB_SERVICE to RIGHT_NOW is rejected, while
                    // METADATA_ONLY_SERVICE to WEB_SERVICE and back are accepted.
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("A connection type can change from 'web service' to 'metadata only' or vice versa.")));
                }
            }
        }
    }

    /**
     * Runs every conflict check over all connections before writing any of them. It then writes
     * them in order, and finally returns the stored state through a GET over the same names.
     */
    private void createConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, Map<String, JSONObject> aConnectionByName) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        String serviceCloudName = null;
        // At most one RIGHT_NOW connection may be in one request; the second one found raises a
        // conflict.
        for (ConnectionData connD : conns) {
            if (DataServiceType.fromString(connD.serviceType) == DataServiceType.RIGHT_NOW) {
                if (serviceCloudName != null) {
                    throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", connD.serviceName))));
                }
                serviceCloudName = connD.serviceName;
            }
            // Called without the caller's permission context. Any existing name makes the whole
            // POST a conflict before anything is written.
            DataService ds = dataServiceService._getByName(connD.serviceName);
            if (ds != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} already exists", connD.serviceName))));
            }
        }

        // A RIGHT_NOW connection also conflicts if one is already stored, since _getByType looks
        // for any stored service of that type.
        if (serviceCloudName != null) {
            DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
            if (serviceCloudConnection != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", serviceCloudName))));
            }
        }

        // Names are collected in write order for the read-back at the end.
        ArrayList<String> ids = new ArrayList<String>(conns.size());
        for (ConnectionData connD : conns) {
            // serviceId is null for every POST record, so each becomes a new DataService without
            // an id.
            DataService dataService = populateDataService(connD);
            JSONObject aConnection = aConnectionByName.get(connD.serviceName);

            // One audit per connection, added before the write, so a failure is recorded against
            // the right name.
            Audit audit = audits.add(new Audit(String.format("Created connection '%s'", connD.serviceName), String.format("Cannot create connection '%s'", connD.serviceName), AuditObjectType.CONNECTION, AuditOperation.CREATE));
            audit.overrideDetails(aConnection);
            try {
                // The id returned by addService is used for the follow-up password and secret
                // calls. Those run only for values that are non-null.
                int dsId = dataServiceService.addService(dataService, ctx);
                audit.setObjectID(dsId);
                if(connD.servicePassword != null) {
                    dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);
                }
                if(connD.sharedSecret != null) {
                    dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);
                }
                if(connD.rnSharedSecret != null) {
                    dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);
                }
                // The cache is refreshed only after the service and all of its secrets are
                // written.
                dataServiceService._replaceDataServiceCache(dsId);
                audit.setSuccess();
            } catch (HubRuntimeException e) {
                // This aborts the remaining connections. Connections written earlier in the loop
                // stay stored, because this method does not remove them.
                audit.setFail(e.getMessage());
                throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error creating connection {0}: {1}", connD.serviceName, e.getMessage())), e));
            }
            ids.add(connD.serviceName);
        }
        // The CREATED code is set before the read-back, which only fills in the response body.
        request.setResponseCode(RESTRequest.ResponseCode.CREATED);

        // Now read these items written to database and return them to the caller
        // This will ensure that what the caller gets reflects reality and is consistent with getting with an identifier
        audits.add(new Audit("", "Cannot read one ore more created connections", AuditObjectType.CONNECTION, AuditOperation.READ));
        try {
            // The response body comes from the stored records, not from the request JSON.
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        }
        finally {
            // Reads can set their own Audit on the request, as getSubResourceInstance does. The
            // finally block puts the batch back whether or not the read succeeds.
            request.setAudit(audits);
        }
    }

    /**
     * Like createConnections, but a record with a serviceId replaces that stored service, and one
     * without is created. Unlike createConnections, it does not check for existing names, and it
     * sets no response code before the read-back.
     */
    private void replaceOrCreateConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, Map<String, JSONObject> aConnectionByName) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        String serviceCloudName = null;
        // Holds the id of the request's RIGHT_NOW record when it came from a stored service; null
        // means that record is new.
        Integer serviceCloudId = null;
        for (ConnectionData connD : conns) {
            if (DataServiceType.fromString(connD.serviceType) == DataServiceType.RIGHT_NOW) {
                if (serviceCloudName != null) {
                    throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", connD.serviceName))));
                }
                serviceCloudName = connD.serviceName;
                // serviceId is set only when getDataServiceFromJSON found a stored service with
                // the same name.
                serviceCloudId = connD.serviceId;
            }
        }

        // The stored-RIGHT_NOW conflict applies only when the request would add a new one.
        // Replacing the existing RIGHT_NOW connection by its own name is allowed.
        if (serviceCloudName != null && serviceCloudId == null) {
            DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
            if (serviceCloudConnection != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", serviceCloudName))));
            }
        }

        ArrayList<String> ids = new ArrayList<String>(conns.size());
        for (ConnectionData connD : conns) {
            DataService dataService = populateDataService(connD);
            JSONObject aConnection = aConnectionByName.get(connD.serviceName);

            // A non-null id means the record was seeded from a stored service and is replaced in
            // place; otherwise it is created as in createConnections.
            if (dataService.getId() != null) {
                Audit audit = audits.add(new Audit(String.format("Replaced existing connection '%s'", dataService.getName()), String.format("Cannot replace existing connection '%s'", dataService.getName()), AuditObjectType.CONNECTION, AuditOperation.UPDATE));
                audit.setObjectID(dataService.getId());
                audit.overrideDetails(aConnection);
                LOG.info("Replacing existing connection " + dataService.getName());

                try {
                    // The collection names are passed separately from the DataService, taken from
                    // the TreeSet that populateDataService set.
                    dataServiceService.updateDataService(dataService, false, null, false, null, dataService.getCollectionNames(), ctx);

                    // if user provided password/secrets then update them too
                    if (connD.servicePassword != null) {
                        dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);
                    }
                    if (connD.sharedSecret != null) {
                        dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);
                    }
                    if (connD.rnSharedSecret != null) {
                        dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);
                    }
                    // Refreshes the cache after the main update and any secret updates, as on the
                    // create path.
                    dataServiceService._replaceDataServiceCache(dataService.getId());
                    audit.setSuccess();
                } catch (HubRuntimeException e) {
                    // As on the create path, earlier connections in the loop stay written when a
                    // later one fails.
                    audit.setFail(e.getMessage());
                    throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error replacing connection {0}: {1}", connD.serviceName, e.getMessage()))));
                }
            } else {
                Audit audit = audits.add(new Audit(String.format("Created connection '%s'", connD.serviceName), String.format("Cannot create connection '%s'", connD.serviceName), AuditObjectType.CONNECTION, AuditOperation.CREATE));
                audit.overrideDetails(aConnection);
                try {
                    // Same create sequence as createConnections: add the service, then set the
                    // password and secrets, then refresh the cache.
                    int dsId = dataServiceService.addService(dataService, ctx);
                    audit.setObjectID(dsId);
                    if (connD.servicePassword != null) {
                        dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);
                    }
                    if (connD.sharedSecret != null) {
                        dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);
                    }
                    if (connD.rnSharedSecret != null) {
                        dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);
                    }
                    dataServiceService._replaceDataServiceCache(dsId);
                    audit.setSuccess();
                } catch (HubRuntimeException e) {
                    audit.setFail(e.getMessage());
                    throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error creating connection {0}: {1}", connD.serviceName, e.getMessage()))));
                }
            }
            ids.add(connD.serviceName);
        }

        // Now read these items written to database and return them to the caller
        // This will ensure that what the caller gets reflects reality and is consistent with getting with an identifier
        audits.add(new Audit("", "Cannot read one or more created or replaced connections", AuditObjectType.CONNECTION, AuditOperation.READ));
        try {
            // The read-back covers both replaced and newly created names, in request order.
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        }
        finally {
            request.setAudit(audits);
        }
    }

    /**
     * Updates an existing connection.
     * note: passwords will only be updated if the user provided them or their secrets as JSON values!
     */
    static void updateConnections(DataServiceService dataServiceService, ConnectionData connD, RESTRequest request, Audit audit) throws Exception {
        // Updates one existing connection from an already validated ConnectionData. It writes only
        // the failure messages on the given Audit, never success.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        DataService dataService = populateDataService(connD);
        // Becomes true only once updateDataService has succeeded, so the audit is marked failed
        // only for errors after the main update.
        boolean hasChanges = false;
        String name = dataService.getName();

        // A record without an id was not seeded from a stored service, so there is nothing to
        // update and the call is a bad request.
        if (dataService.getId() == null) {
            throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Connection {0} cannot be updated because it doesn't exist.", name))));
        }

        try {
            dataServiceService.updateDataService(dataService, false, null, false, null, dataService.getCollectionNames(), ctx);
            hasChanges = true;

            if (connD.servicePassword != null) {
                // Each step first sets the failure message that names it. If the password update
                // works but the shared-secret update fails, the audit reads "Cannot update shared
                // secret of updated connection ...".
                audit.overrideNegativeMessage(String.format("Cannot update password of updated connection '%s'", name));
                dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);
            }
            if (connD.sharedSecret != null) {
                audit.overrideNegativeMessage(String.format("Cannot update shared secret of updated connection '%s'", name));
                dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);
            }
            if (connD.rnSharedSecret != null) {
                audit.overrideNegativeMessage(String.format("Cannot update rightnow shared secret of updated connection '%s'", name));
                dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);
            }
            // Runs only after every requested secret was written.
            dataServiceService._replaceDataServiceCache(dataService.getId());
        } catch (HubRuntimeException e) {
            // A failure in updateDataService itself leaves the audit unmarked here; the error is
            // still thrown.
            if (hasChanges) {
                audit.setFail(e.getMessage());
            }
            throw request.getRESTException(new RESTInternalServerException(request.localize(new LocalizableMessage("Error updating connection {0}: {1}", connD.serviceName, e.getMessage()))));
        }
    }

    /**
     * NB: if ds is null, then this will return default values for everything.
     */
    private static ConnectionData populateConnectionData(DataService ds) {
        // Copies a stored service into an editable record, or gives the defaults when ds is null.
        // The result is never null.
        final ConnectionData data;

        if (ds != null) {
            data = new ConnectionData();
            data.serviceId = ds.getId();
            data.serviceName = ds.getName();
            // String.valueOf keeps the enum's toString form, which DataServiceType.fromString
            // reads back later. A null type becomes the text "null".
            data.serviceType = String.valueOf(ds.getType());
            data.lastUpdated = ds.getLastUpdated();
            data.status = ds.getStatus();
            // A new list is made, so edits to the record do not change the stored service's
            // collection.
            data.collections = new ArrayList<String>(ds.getCollectionNames());
            data.metadata = ds.getMetadata();
            data.url = ds.getUrl();
            data.useTrustStore = ds.useTrustStore();
            data.serviceUser = ds.getServiceUser();
            try {
                data.servicePassword = ds.getDecodedServicePassword();
            } catch (HubRuntimeException e) {
                // we don't have a password so leave null
            }
            data.cxSiteName = ds.getCxSiteName();
            try {
                // Both secrets share one try block. If decoding the shared secret fails, the other
                // secret is not read either and also stays null.
                data.sharedSecret = ds.getDecodedSharedSecret();
                data.rnSharedSecret = ds.getDecodedRNSharedSecret();
            } catch (HubRuntimeException e) {
                // we don't have the secrets so leave null
            }
            // The version is kept as text, or null when the stored service has none;
            // populateDataService parses it back with WebDataServiceVersion.fromString.
            data.version = ds.getVersion() == null ? null : ds.getVersion().toString();
            // privateKeyName is not copied here, so records built from stored services carry null
            // for it.
            data.wssUseType = String.valueOf(ds.getWssUseType());
            data.useWSSTimestamp = ds.isUseWSSTimestamp();
            data.bearerTokenParam = ds.getBearerTokenParam();
            data.soapActionPattern = ds.getSOAPActionPattern();
        } else {
            // The defaults set only url, the two flags, wssUseType and status.
            data = ConnectionData.defaultData();
        }
        return data;
    }

    /**
     * Builds the DataService to store from a record. useWSSTimestamp, status and useTrustStore are
     * unboxed, so they must be non-null; both populateConnectionData and defaultData set them.
     */
    private static DataService populateDataService(ConnectionData conn) {
        DataService ds;
        // No id means a new service. The constructor without an id is used, and the other
        // arguments are identical in both branches.
        if (conn.serviceId == null) {
            ds = new DataService(
                    conn.serviceName,
                    DataServiceType.fromString(conn.serviceType),
                    WebDataServiceVersion.fromString(conn.version),
                    conn.serviceUser,
                    conn.url,
                    conn.cxSiteName,
                    conn.soapActionPattern,
                    conn.bearerTokenParam,
                    null,
                    WSSecurityUseType.fromString(conn.wssUseType),
                    conn.useWSSTimestamp.booleanValue(),
                    conn.status.intValue(),
                    conn.metadata,
                    conn.useTrustStore.booleanValue(),
                    conn.privateKeyName
            );
        } else {
            ds = new DataService(
                    conn.serviceId,
                    conn.serviceName,
                    DataServiceType.fromString(conn.serviceType),
                    WebDataServiceVersion.fromString(conn.version),
                    conn.serviceUser,
                    conn.url,
                    conn.cxSiteName,
                    conn.soapActionPattern,
                    conn.bearerTokenParam,
                    null,
                    WSSecurityUseType.fromString(conn.wssUseType),
                    conn.useWSSTimestamp.booleanValue(),
                    conn.status.intValue(),
                    conn.metadata,
                    conn.useTrustStore.booleanValue(),
                    conn.privateKeyName
            );
        }
        // The TreeSet sorts the names and drops duplicates; conn.collections must be non-null
        // here.
        ds.setCollectionNames(new TreeSet<>(conn.collections));
        return ds;
    }

    /**
     * Maps each of three external connection-type names to its DataServiceType constant. A null
     * input gives null, and any other text throws IllegalArgumentException. Matching is exact and
     * case-sensitive.
     */
    static DataServiceType dataServiceTypeFromString(String dst) throws IllegalArgumentException {
        if (dst == null) {
            return null;
        }

        switch (dst) {
            case "ServiceCloud": return DataServiceType.RIGHT_NOW;
            case "WebService": return DataServiceType.WEB_SERVICE;
            case "MetadataOnly": return DataServiceType.METADATA_ONLY_SERVICE;
            default: throw new IllegalArgumentException("Unknown connection type "+dst);
        }
    }

    /**
     * Reverse mapping, switching on the constant's toString value. When those values match the
     * case labels, this and dataServiceTypeFromString undo each other for the three supported
     * types; any other type throws.
     */
    static String dataServiceTypeToString(DataServiceType dst) throws IllegalArgumentException {
        if (dst == null) {
            return null;
        }
        switch (dst.toString()) {
            case "RightNow": return "ServiceCloud";
            case "WebService": return "WebService";
            case "MetadataOnlyService": return "MetadataOnly";
            default: throw new IllegalArgumentException("Unknown connection type "+dst);
        }
    }

    /**
     * Editable working copy of one connection. populateConnectionData or defaultData create it,
     * getDataServiceFromJSON changes it, and populateDataService turns it into a DataService.
     * Types and versions are held as strings and parsed only at that last step.
     */
    protected static final class ConnectionData {
        /**
         * Null means the connection is new; a value selects the replace path and the constructor
         * that takes an id.
         */
        Integer serviceId;
        String serviceName;
        String serviceType;
        Date lastUpdated;
        /**
         * Boxed, but must be non-null by the time populateDataService unboxes it; the defaults
         * give 0.
         */
        Integer status;
        /**
         * May be null in the defaults until the JSON supplies a list; populateDataService needs a
         * non-null list.
         */
        List<String> collections;
        String metadata;
        String url;
        /**
         * Boxed, so null can mean "not set". That case is read by the "|| == null" checks in
         * getDataServiceFromJSON.
         */
        Boolean useTrustStore;
        /**
         * Never set from JSON or from a stored service in the shown code; it stays null unless set
         * elsewhere.
         */
        String privateKeyName;
        String serviceUser;
        String servicePassword;
        String cxSiteName;
        String sharedSecret;
        String rnSharedSecret;
        /**
         * Text form of a WebDataServiceVersion, set from schemaVersion or from extracted metadata.
         */
        String version;
        String wssUseType;
        /**
         * Boxed like useTrustStore, and reset to null when the webService value is JSON null, so
         * the webService block can read it again with its fallback.
         */
        Boolean useWSSTimestamp;
        String bearerTokenParam;
        String soapActionPattern;

        @Override
        public String toString() {
            return "ConnectionData { " +
                    "serviceName='" + serviceName + '\'' +
                    ", serviceType='" + serviceType + '\'' +
                    ", lastUpdated=" + lastUpdated +
                    ", status=" + status +
                    ", collections=" + collections +
                    ", metadata='" + metadata + '\'' +
                    ", url='" + url + '\'' +
                    ", useTrustStore=" + useTrustStore +
                    ", serviceUser='" + serviceUser + '\'' +
                    ", servicePassword='" + servicePassword + '\'' +
                    ", cxSiteName='" + cxSiteName + '\'' +
                    ", sharedSecret='" + sharedSecret + '\'' +
                    ", rnSharedSecret='" + rnSharedSecret + '\'' +
                    ", version='" + version + '\'' +
                    ", wssUseType='" + wssUseType + '\'' +
                    ", useWSSTimestamp=" + useWSSTimestamp +
                    ", bearerTokenParam='" + bearerTokenParam + '\'' +
                    ", soapActionPattern='" + soapActionPattern + '\'' +
                    " }";
        }

        /**
         * Starting point for new connections. serviceId, serviceType, collections, metadata and
         * version stay null until the JSON sets them. serviceId staying null is what makes
         * populateDataService build a new DataService.
         */
        public static ConnectionData defaultData() {
            ConnectionData data = new ConnectionData();
            data.url = "";
            data.useTrustStore = false;
            data.useWSSTimestamp = false;
            data.wssUseType = WSSecurityUseType.ALL.toString();
            // status has no JSON key in this resource, so every new connection keeps 0.
            data.status = 0;
            return data;
        }
    }
}
