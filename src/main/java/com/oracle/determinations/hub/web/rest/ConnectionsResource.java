/*
 * Serves the REST collection of connections (data services). GET lists or reads single
 * connections, while PUT and POST take a JSON array of connection objects, validate them and
 * create or replace them. getDataServiceFromJSON turns each object into a ConnectionData. For PUT
 * it starts from the stored connection, for POST from defaults, then overlays the supplied fields
 * and fills an audit copy in which secrets are masked. populateDataService then builds the
 * DataService that the service layer stores, and passwords and shared secrets are written by
 * separate calls once the connection has an ID. Each write records one Audit per connection in an
 * Audits list and ends by answering a GET for the names written.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.InvalidCollectionsException;
import com.oracle.determinations.hub.model.ApiClient;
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
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.EngagementTopologyManager;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.JsonEcLoginToken;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.util.collections.CachedFactory;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection resource whose elements are ConnectionResource instances. Each instance is bound to
 * the API version it was built with, which picks the descriptor and decides which JSON field names
 * are read for workspaces and cookie parameters.
 */
public final class ConnectionsResource extends CollectionResource {

    private static final Logger LOG = LogManager.getLogger(ConnectionsResource.class);
    /**
     * Maps each API version to the collection descriptor made by create. The element descriptor
     * comes from ConnectionResource's own cache for the same version, and only GET, PUT and POST
     * are declared on the collection.
     */
    public static final CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, CollectionResourceDescriptor>() {
        @Override
        public CollectionResourceDescriptor create(APIVersion apiVersion) {
            return new CollectionResourceDescriptor(
                "connections",
                "connections",
                "Manage Intelligent Advisor Hub connections. This includes adding, deleting, testing, and authentication management." +
                    "<p>See the Connections section of the Project Administrator Guide for information about Intelligent Advisor Hub connections.</p>"
                ,
                ConnectionResource.DESCRIPTOR_CACHE.get(apiVersion),
                EnumSet.of(RESTRequest.Method.GET,
                    RESTRequest.Method.PUT,
                    RESTRequest.Method.POST)
                );
        }
    };

    /**
     * Fetched from the service locator when the resource is constructed. Every handler of this
     * instance shares it; the static helpers take one as an argument instead.
     */
    private final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    /**
     * Decides the descriptor and, in getDataServiceFromJSON, whether the workspace list is read
     * from 'workspaces' (12.2.17 or higher) or 'collections', and whether 'cookieParameterName' is
     * read at all.
     */
    private final APIVersion apiVersion;
    /**
     * Zero-length array passed to toArray, which then returns a String[] sized to the list of
     * written names.
     */
    private static final String[] EMPTY_STRING = new String[0];

    public ConnectionsResource(String uriName, Resource parent, APIVersion apiVersion) {
        super(uriName, parent);
        this.apiVersion = apiVersion;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        // Needs VIEW_DATASERVICE_DETAIL, otherwise 403. Returns null when the name is unknown or
        // the lookup is refused; other lookup failures are thrown. The audit is marked successful
        // only when a connection is found.
        final Audit audit = new Audit("Read connection", "Cannot read connection", AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
        // The audit is attached before the permission check, so a refused request still leaves an
        // audit entry on the request.
        request.setAudit(audit);
        if (identifier != null) {
            // With a name, both messages quote it; for example identifier 'CRM' gives "Read
            // connection 'CRM'" on success and "Cannot read connection 'CRM'" on failure.
            audit.overrideMessages(String.format("Read connection '%s'", identifier), String.format("Cannot read connection '%s'", identifier));
        }

        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        SecuredOperation op = SecuredOperation.VIEW_DATASERVICE_DETAIL;
        if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
            audit.setFailNoPermission();
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("You do not have permission to view the connection '{0}'.", identifier)));
        }

        try {
            // The lookup runs with the caller's context, so the service may refuse it with
            // HubPermissionException, which the handler below treats like an unknown name.
            DataService ds = dataServiceService.getByName(identifier, ctx);
            if (ds == null) {
                return null;
            }

            // The object ID is recorded only once a connection is found, so a not-found result
            // leaves the audit neither successful nor carrying an ID.
            audit.setObjectID(ds.getId());
            audit.setSuccess();
            return new ConnectionResource(this, ds, apiVersion);
        }
        catch (HubPermissionException e) {
            audit.setFail(e);
            return null;
        }
        catch (Exception e) {
            // Any other failure is logged, audited as failed and reported as an error.
            LOG.error("Error reading connection", e);
            audit.setFail(e.getMessage());
            throw request.getRESTException(e);
        }
    }

    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        // Lists each connection that getAll returns for the caller's context, wrapping each one in
        // a ConnectionResource bound to this API version. The audit is marked successful only
        // after every element has been wrapped.
        final Audit audit = new Audit("Read all connections", "Cannot read all connections", AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
        request.setAudit(audit);
        try {
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);
            ArrayList<Resource> instances = new ArrayList<>();
            for (DataService ds : dataServiceService.getAll(ctx, null)) {
                instances.add(new ConnectionResource(this, ds, apiVersion));
            }
            audit.setSuccess();
            return instances;
        }
        catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        }
        catch (Exception e) {
            // Other failures are converted through getRESTException without marking the audit
            // failed and without logging.
            throw request.getRESTException(e);
        }
    }

    /**
     * The collection has no properties of its own, so every property reads as null and none is
     * hidden.
     */
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    @Override
    protected void dispatchPut(RESTRequest request) {
        // PUT creates or replaces. Parsing with replaceExisting true starts each entry from the
        // stored connection of the same name, so fields left out of the body keep their stored
        // values, and replaceOrCreateConnections updates entries that carry an ID and adds the
        // rest.
        Audits audits = new Audits();
        request.setAudit(audits);
        // This first audit collects request-level failures such as parse errors. Its success
        // message is empty because success is reported by the per-connection audits that
        // replaceOrCreateConnections appends later.
        Audit audit = audits.add(new Audit("", "Cannot create or replace one or more connections", AuditObjectType.CONNECTION, AuditOperation.UPDATE));
        // Filled during parsing with the audit copy of each accepted connection, keyed by
        // serviceName in request order. The writer looks each entry up by name to attach it as
        // audit details.
        final Map<String, JSONObject> aConnectionByName = new LinkedHashMap<>();
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("PUT called for ConnectionsResource");
        try {
            // Workspace names are read once per request, so every connection's list is checked
            // against the same snapshot.
            Set<String> workspaceSet = getAllWorkspaceNames();
            List<ConnectionData> connections = getDataServicesFromRequest(workspaceSet, request, true, aConnectionByName);
            replaceOrCreateConnections(connections, request, audits, aConnectionByName);
        }
        catch (HubPermissionException e) {
            // Only permission failures mark an audit here, namely the one Audits reports as
            // current. Other exceptions are logged and converted without touching the audits.
            audits.current().setFail(e);
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        }
        catch (Exception e) {
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        }
    }


    @Override
    protected final void dispatchPost(RESTRequest request) {
        // POST only creates. replaceExisting false makes every entry start from
        // ConnectionData.defaultData, and createConnections rejects any name that is already
        // stored.
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("", "Cannot create one or more connections", AuditObjectType.CONNECTION, AuditOperation.CREATE));
        final Map<String, JSONObject> aConnectionByName = new LinkedHashMap<>();
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("POST called for ConnectionsResource");
        try {
            // Same order as PUT: first the workspace snapshot, then full parsing and validation of
            // every object, and only then any write.
            Set<String> workspaceSet = getAllWorkspaceNames();
            List<ConnectionData> connections = getDataServicesFromRequest(workspaceSet, request, false, aConnectionByName);
            createConnections(connections, request, audits, aConnectionByName);
        }
        catch (HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting connections", e);
            throw request.getRESTException(e);
        }
        catch (Exception e) {
            LOG.error("Error creating connections", e);
            throw request.getRESTException(e);
        }
    }

    /**
     * @return a set of all workspace names or an empty set if none are
     * configured.
     * @throws HubRuntimeException if the workspaces cannot be read
     */
    static Set<String> getAllWorkspaceNames() throws HubRuntimeException {
        try {
            HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
            // Uses the internal system context, so the check sees every workspace the service
            // returns, not only those the caller may view.
            List<HubCollection> allCollections = collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
            // Sized to the list. Duplicate names collapse, which does no harm because only
            // membership is tested later.
            Set<String> workspaceSet = new HashSet<>(allCollections.size());

            for (HubCollection c : allCollections) {
                workspaceSet.add(c.getName());
            }
            return workspaceSet;
        }
        catch (HubPermissionException e) {
            // Rethrown unchecked. The dispatch methods call this inside their try, so the failure
            // reaches the client through getRESTException.
            throw new HubRuntimeException("Error getting all workspaces", e);
        }
    }

    private List<ConnectionData> getDataServicesFromRequest(Set<String> workspaceSet, RESTRequest request, boolean replaceExisting, final Map<String, JSONObject> aConnectionByName)
                    throws RESTBadRequestException, InputValidationException {
        // Keyed by serviceName. The LinkedHashMap keeps request order for writing and also detects
        // a repeated name within one request.
        Map<String, ConnectionData> services = new LinkedHashMap<>();
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        try {
            // Reads the body as a list of objects described by the connection descriptor for this
            // API version.
            List<JSONObject> connectionObjects = request.getRequestObjects(ConnectionResource.DESCRIPTOR_CACHE.get(apiVersion));
            for (int i = 0; i < connectionObjects.size(); i++) {
                // A fresh audit copy for each element. getDataServiceFromJSON fills it, and it is
                // kept only when the connection is accepted.
                JSONObject aConnection = new JSONObject();
                JSONObject connJ = connectionObjects.get(i);
                // The name read here seeds the lookup of the stored connection when
                // replaceExisting is set.
                String serviceName = connJ.getString("serviceName");
                ConnectionData conn = getDataServiceFromJSON(connJ, serviceName, workspaceSet, dataServiceService, replaceExisting, ctx, request, aConnection, apiVersion);
                if (conn != null) {
                    // Example: two objects both named 'A' cause a 400 on the second. Nothing has
                    // been written yet, because writing starts only after every object has been
                    // parsed.
                    if (services.containsKey(conn.serviceName)) {
                        throw new RESTBadRequestException(request.localize(
                            new LocalizableMessage("Duplicate Connection with ServiceName '{0}' in request.", conn.serviceName)));
                    }
                    services.put(conn.serviceName, conn);
                    aConnectionByName.put(conn.serviceName, aConnection);
                }
            }
        }
        catch (HubRuntimeException | JSONException e) {
            // JSON errors and HubRuntimeExceptions raised while converting the objects both become
            // a 400 that quotes the underlying message.
            throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage()))
                );
        }
        return new ArrayList<>(services.values());
    }

    /**
     * Looks the name up with the internal system context, so connections the caller cannot see
     * still count. existingId is the ID of the connection being edited, or null for a new one.
     */
    public static void checkDuplicateServiceName(RESTRequest request, String serviceName, Integer existingId, DataServiceService dsService) {
        DataService check = dsService.getByName(serviceName, PermissionContext.getInternalSystemPermissionContext());
        // duplicate if another connection has this name and it is not the connection with existingId
        boolean duplicateName = ( check != null && (existingId == null || !check.getId().equals(existingId) ) );
        // Example: renaming connection 5 to a name held by connection 7 gives a 409, while giving
        // connection 5 its own name again passes because the IDs match.
        if (duplicateName) {
            throw new RESTConflictException(request.localize(new LocalizableMessage("There is an existing connection with the name {0}.", serviceName)));
        }
    }

    /**
     * Builds the ConnectionData for one request object. It starts from the stored connection when
     * replaceExisting is set and one exists, otherwise from defaults, then overlays each supplied
     * field, validating it and mirroring it into aConnection. Null section objects clear the
     * fields they own. A final check by type runs on the merged result, so values kept from
     * storage are validated too. Every failure throws a REST exception before anything is stored.
     */
    static ConnectionData getDataServiceFromJSON(JSONObject serviceJ, String serviceName, Set<String> workspaceSet, DataServiceService dataServiceService, boolean replaceExisting, PermissionContext ctx,
            RESTRequest request, JSONObject aConnection, APIVersion version) throws InputValidationException {
        // One validator per object. A failed check leaves its message under the key that was
        // passed in, and that message is read back with getLocaliserErrors to build the 400.
        DataServiceValidator validator = new DataServiceValidator();
        boolean serviceTypeTransition = false;
        final ConnectionData conn;
        try {
            // For POST ds stays null, so even an existing name starts from defaults;
            // createConnections rejects the duplicate later.
            DataService ds = replaceExisting ? dataServiceService.getByName(serviceName, ctx) : null;
            // Copies every stored field, including decoded secrets, so a PUT that omits them keeps
            // them.
            conn = populateConnectionData(ds);

            if (serviceJ.has("serviceName")) {
                // A name in the body overrides the one passed in and must pass both the validator
                // and the duplicate-name check, which skips the connection being edited.
                serviceName = serviceJ.getString("serviceName");
                if (!validator.validateServiceName(serviceName, "serviceName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceName")));
                }
                // check for duplicate connection name (but not for this existing connection)
                checkDuplicateServiceName(request, serviceName, ds == null? null : ds.getId(), dataServiceService);
            }
            conn.serviceName = serviceName;
        }
        catch (HubRuntimeException | HubPermissionException e) {
            // Lookup and permission failures on the name are reported as a 400 that quotes the
            // name and the reason.
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("ServiceName '{0}' is not valid: {1}", serviceName, e.getLocalizedMessage())));
        }

        // aConnection is the audit copy. It receives only the fields the caller supplied, with
        // secrets replaced by the literal 'update'.
        aConnection.put("serviceName", conn.serviceName);

        if (serviceJ.has("serviceType")) {
            // Kept to detect a change of type. It is null when starting from defaults, so a new
            // connection never counts as a transition.
            String oldServiceType = conn.serviceType;
            conn.serviceType = DataServiceType.fromJSONString(JSONUtils.getStringOrError(request, serviceJ, "serviceType", serviceName)).toString();
            // A null type gives a 400. For an existing connection only the same type or a switch
            // between WEB_SERVICE and METADATA_ONLY_SERVICE is allowed.
            validateDataService(conn.serviceType, oldServiceType, request);

            if (oldServiceType != null && !conn.serviceType.equals(oldServiceType)) {
                serviceTypeTransition = true;
            }

            aConnection.put("serviceType", conn.serviceType);
        }

        // API version 12.2.17 and above names the list 'workspaces', earlier versions
        // 'collections'. Either way the values land in conn.workspaces, and the audit copy uses
        // the key the caller sent.
        if (version.isVersionOrHigher("12.2.17")) {
            JSONArray workspacesArr = serviceJ.optJSONArray("workspaces");
            // When the key yields no array, the starting list (stored, or null for defaults) is
            // kept. A list that is given replaces the old one entirely.
            if (workspacesArr != null) {
                List<String> workspaces = new ArrayList<>(workspacesArr.length());
                int j = 0;
                // j advances only after a successful read, so an element that getString rejects is
                // reported by its own index.
                while (j < workspacesArr.length()) {
                    String role;
                    try {
                        role = workspacesArr.getString(j);
                        workspaces.add(role);
                        j++;
                    }
                    catch (JSONException ex) {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Workspace {0} of connection '{1}' is not valid", Integer.valueOf(j), serviceName)));
                    }
                }
                // An empty list and any unknown name give a 400. The validated list is kept as
                // given, duplicates included.
                conn.workspaces = validateWorkspaces(workspaces, workspaceSet, request);
                aConnection.put("workspaces", conn.workspaces);
            }
        }
        else {
            // Same loop under the older key; only the audit key and the error message differ.
            JSONArray workspacesArr = serviceJ.optJSONArray("collections");
            if (workspacesArr != null) {
                List<String> workspaces = new ArrayList<>(workspacesArr.length());
                int j = 0;
                while (j < workspacesArr.length()) {
                    String role;
                    try {
                        role = workspacesArr.getString(j);
                        workspaces.add(role);
                        j++;
                    }
                    catch (JSONException ex) {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection {0} of connection '{1}' is not valid", Integer.valueOf(j), serviceName)));
                    }
                }
                conn.workspaces = validateWorkspaces(workspaces, workspaceSet, request);
                aConnection.put("collections", conn.workspaces);
            }
        }

        // Metadata is only taken from 'staticMetadata'. A null metadata object, or one without
        // that key, leaves the starting metadata in place.
        if (serviceJ.has("metadata")) {
            JSONObject metadataJ = JSONUtils.nullableObjectOrError(request, serviceJ, "metadata", serviceName);
            if (metadataJ != null) {
                if (metadataJ.has("staticMetadata")) {
                    conn.metadata = JSONUtils.getStringOrError(request, metadataJ, "staticMetadata", serviceName);
                    // Parses the supplied text, replaces conn.metadata with the parsed response
                    // and sets conn.version from it. Text that cannot be parsed gives a 400.
                    extractMetadataVersion(serviceName, conn, request);
                    JSONObject aMetaData = new JSONObject();
                    aConnection.put("metadata", aMetaData);
                    aMetaData.put("staticMetadata", conn.metadata);
                    // The audit copy holds the parsed form and the derived version, not the raw
                    // input.
                    aMetaData.put("schemaVersion", conn.version);
                }
            }
        }

        JSONObject serviceCloudJ = null;
        if (serviceJ.has("serviceCloud")) {
            // An explicit null clears every field this section owns. For example {"serviceCloud":
            // null} empties url and drops all credentials, the site name and both shared secrets.
            if (serviceJ.isNull("serviceCloud")) {
                conn.url = "";
                conn.useTrustStore = false;
                conn.privateKeyName = null;
                conn.serviceUser = null;
                conn.servicePassword = null;
                conn.cxSiteName = null;
                conn.sharedSecret = null;
                conn.rnSharedSecret = null;
            }
            else {
                // A present, non-null value is read as an object here. Its fields are applied
                // further down, after all four sections have been inspected.
                serviceCloudJ = JSONUtils.getObjectOrError(request, serviceJ, "serviceCloud", serviceName);
            }
        }

        JSONObject webServiceJ = null;
        if (serviceJ.has("webService")) {
            // Clearing sets wssUseType to ALL rather than null. If the type stays WEB_SERVICE, the
            // final checks then still demand a user and a password.
            if (serviceJ.isNull("webService")) {
                conn.url = "";
                conn.useTrustStore = false;
                conn.privateKeyName = null;
                conn.serviceUser = null;
                conn.servicePassword = null;
                conn.wssUseType = WSSecurityUseType.ALL.toString();
                conn.useWSSTimestamp = null;
                conn.bearerTokenParam = null;
                conn.soapActionPattern = null;
            }
            else {
                webServiceJ = JSONUtils.getObjectOrError(request, serviceJ, "webService", serviceName);
            }
        }

        JSONObject integrationCloudJ = null;
        if (serviceJ.has("integrationCloud")) {
            // The integration sections own only url and credentials, so a null clears just those
            // three fields.
            if (serviceJ.isNull("integrationCloud")) {
                conn.url = "";
                conn.serviceUser = null;
                conn.servicePassword = null;
            }
            else {
                integrationCloudJ = JSONUtils.getObjectOrError(request, serviceJ, "integrationCloud", serviceName);
            }
        }

        JSONObject genericIntegrationJ = null;
        if (serviceJ.has("genericProvider")) {
            if (serviceJ.isNull("genericProvider")) {
                conn.url = "";
                conn.serviceUser = null;
                conn.servicePassword = null;
            }
            else {
                // genericProvider is read the same way as integrationCloud.
                genericIntegrationJ = JSONUtils.getObjectOrError(request, serviceJ, "genericProvider", serviceName);
            }
        }

        // Each field is applied only when present. Its value is stored in conn and in the audit
        // copy and then validated, so one bad field aborts the whole object.
        if (serviceCloudJ != null) {
            JSONObject aServiceCloud = new JSONObject();
            aConnection.put("serviceCloud", aServiceCloud);
            if (serviceCloudJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, serviceCloudJ, "url", serviceName);
                aServiceCloud.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
                }
            }

            // The flag is read when given, or when the starting value is null, in which case an
            // absent key gives false.
            if (serviceCloudJ.has("useCustomRootCertificatesFlag") || conn.useTrustStore == null) {
                conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, serviceCloudJ, "useCustomRootCertificatesFlag", false, serviceName);
                aServiceCloud.put("useCustomRootCertificatesFlag", conn.useTrustStore);
            }

            if (serviceCloudJ.has("clientCertificateName")) {
                // The value may be null, which removes the client certificate; the validator is
                // still called with that null.
                conn.privateKeyName = JSONUtils.nullableStringOrError(request, serviceCloudJ, "clientCertificateName", serviceName);
                aServiceCloud.put("clientCertificateName", conn.privateKeyName);
                if (!validator.validateSSLPrivateKey(conn.privateKeyName, "clientCertificateName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("clientCertificateName")));
                }
            }

            if (serviceCloudJ.has("username")) {
                conn.serviceUser = JSONUtils.getStringOrError(request, serviceCloudJ, "username", serviceName);
                aServiceCloud.put("username", conn.serviceUser);
                if (!validator.validateServiceUser(conn.serviceUser, "serviceUser", false)) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUser")));
                }
            }

            if (serviceCloudJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, serviceCloudJ, "password", serviceName);
                // The audit copy records only the literal 'update'. The real value travels in conn
                // alone.
                aServiceCloud.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "servicePassword")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("servicePassword")));
                }
            }

            if (serviceCloudJ.has("cxSiteName")) {
                conn.cxSiteName = JSONUtils.getStringOrError(request, serviceCloudJ, "cxSiteName", serviceName);
                aServiceCloud.put("cxSiteName", conn.cxSiteName);
                if (!validator.validateCxSiteName(conn.cxSiteName, "cxSiteName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("cxSiteName")));
                }
            }

            if (serviceCloudJ.has("sharedSecret")) {
                conn.sharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "sharedSecret", serviceName);
                aServiceCloud.put("sharedSecret", "update");
                if (!validator.validateSharedSecret(conn.sharedSecret, "sharedSecret")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("sharedSecret")));
                }
            }

            if (serviceCloudJ.has("rnSharedSecret")) {
                conn.rnSharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "rnSharedSecret", serviceName);
                aServiceCloud.put("rnSharedSecret", "update");
                if (!validator.validateSharedSecret(conn.rnSharedSecret, "rnSharedSecret")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("rnSharedSecret")));
                }
            }
        }

        // integrationCloud takes url, username and password. Its validator errors are keyed 'url',
        // 'username' and 'password' instead of the serviceUrl style keys used for serviceCloud.
        if (integrationCloudJ != null) {
            JSONObject aIntegrationCloud = new JSONObject();
            aConnection.put("integrationCloud", aIntegrationCloud);
            if (integrationCloudJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, integrationCloudJ, "url", serviceName);
                aIntegrationCloud.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "url")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("url")));
                }
            }

            if (integrationCloudJ.has("username")) {
                conn.serviceUser = JSONUtils.getStringOrError(request, integrationCloudJ, "username", serviceName);
                aIntegrationCloud.put("username", conn.serviceUser);
                if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
                }
            }

            if (integrationCloudJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, integrationCloudJ, "password", serviceName);
                aIntegrationCloud.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "password")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
                }
            }
        }

        // genericProvider matches integrationCloud field for field, including the validator keys.
        if (genericIntegrationJ != null) {
            JSONObject aGenericIntegration = new JSONObject();
            aConnection.put("genericProvider", aGenericIntegration);
            if (genericIntegrationJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, genericIntegrationJ, "url", serviceName);
                aGenericIntegration.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "url")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("url")));
                }
            }

            if (genericIntegrationJ.has("username")) {
                conn.serviceUser = JSONUtils.getStringOrError(request, genericIntegrationJ, "username", serviceName);
                aGenericIntegration.put("username", conn.serviceUser);
                if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
                }
            }

            if (genericIntegrationJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, genericIntegrationJ, "password", serviceName);
                aGenericIntegration.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "password")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
                }
            }
        }

        // The type tested here is the merged one, taken from the body or from storage.
        // ENGAGEMENT_CLOUD gets a fixed web service shape; any other type with a webService
        // section takes the general branch below.
        if (DataServiceType.fromString(conn.serviceType) == DataServiceType.ENGAGEMENT_CLOUD && webServiceJ != null) {
            if (webServiceJ.has("ecLoginToken")) {
                // The login token is taken only from the body. validateEngagementToken receives
                // the request method along with it.
                conn.ecLoginToken = JSONUtils.nullableStringOrError(request, webServiceJ, "ecLoginToken", serviceName);
            }
            if (!validator.validateEngagementToken(conn.ecLoginToken, request.getMethod(), "ecLoginToken")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("ecLoginToken")));
            }

            // For this type, custom root certificates, a client certificate, a schema version
            // other than VERSION_12_2_5 and a SOAP action pattern are each a 400 rather than being
            // ignored.
            if (webServiceJ.optBoolean("useCustomRootCertificatesFlag", false)) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Custom root certificates (specified by the property '{0}') are not allowed for connection type '{1}'",
                    "useCustomRootCertificatesFlag", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
            }
            if (webServiceJ.optString("clientCertificateName", null) != null ) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("The property '{0}' is not allowed for connection type '{1}'",
                    "clientCertificateName", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
            }
            String schemaVersion = WebDataServiceVersion.VERSION_12_2_5.getVersion();
            // An absent schemaVersion defaults to the allowed one and passes.
            if (! schemaVersion.equals(webServiceJ.optString("schemaVersion", schemaVersion)) ) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("The only schema version (specified by property '{0}') that is valid for connection type '{1}' is '{2}'",
                    "schemaVersion", DataServiceType.ENGAGEMENT_CLOUD.toJSONString(), schemaVersion)));
            }
            if (webServiceJ.optString("soapActionPattern", null) != null ) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("The property '{0}' is not allowed for connection type '{1}'",
                    "soapActionPattern", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
            }

            // These values are forced whatever the input: the fixed schema version, WS-Security
            // for metadata only, and timestamps on.
            conn.version = schemaVersion;
            conn.wssUseType = WSSecurityUseType.METADATA_ONLY.toString();
            conn.useWSSTimestamp = true;

            JSONObject aWebService = new JSONObject();
            aConnection.put("webService", aWebService);

            if (webServiceJ.has("url")) {
                // The URL of this type cannot change through PATCH.
                if (request.getMethod() == RESTRequest.Method.PATCH) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("URL cannot be updated for connection type '{0}'",
                        DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
                }

                // The host is cleaned first, then checked as a URL and for uniqueness among stored
                // connections; a host already in use gives a 409.
                String hostname = EngagementTopologyManager.cleanHostname( JSONUtils.getStringOrError(request, webServiceJ, "url", serviceName) );
                if (!validator.validateServiceUrl(hostname, "serviceUrl")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
                }
                if (!validator.validateEngagementUrlUniqueness(hostname, "serviceUrl", dataServiceService)) {
                    throw new RESTConflictException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
                }

                // The stored URL is the cleaned host with a fixed service path appended, and the
                // audit copy shows that full URL. createEngagementConnection later cleans it back
                // to a host name.
                String wsUrl = hostname + "/soa-infra/services/default/SalesPolicyConnectorComposite/SalesPolicyConnectorService_12.2.8";
                aWebService.put("url", wsUrl);

                conn.url = wsUrl;
            }

            boolean changedUser = false;
            if (webServiceJ.has("username")) {
                String username = JSONUtils.nullableStringOrError(request, webServiceJ, "username", serviceName);
                if (username != null) {
                    // Only a PATCH with a non-null user that differs from the current one counts
                    // as a change. A null username in the body is ignored entirely.
                    changedUser = (request.getMethod() == RESTRequest.Method.PATCH) && !username.equals(conn.serviceUser);

                    conn.serviceUser = username;
                    aWebService.put("username", conn.serviceUser);
                }
            }

            // A PATCH that changes the user without also giving a password gives a 400.
            if (changedUser && !webServiceJ.has("password")) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Password cannot be empty if the username has changed")));
            }

            if (webServiceJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, webServiceJ, "password", serviceName);
                aWebService.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "servicePassword")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("servicePassword")));
                }
            }

            if (webServiceJ.has("bearerTokenName")) {
                // A null clears the parameter. Only a non-null value is checked here, and the
                // final ENGAGEMENT_CLOUD check validates the merged value again.
                conn.bearerTokenParam = JSONUtils.nullableStringOrError(request, webServiceJ, "bearerTokenName", serviceName);
                aWebService.put("bearerTokenName", conn.bearerTokenParam);
                if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
                }
            }
        }
        else if (webServiceJ != null) {
            // General web service branch, used by every type other than ENGAGEMENT_CLOUD whose
            // object has a webService section.
            JSONObject aWebService = new JSONObject();
            aConnection.put("webService", aWebService);
            if (webServiceJ.has("url")) {
                conn.url = JSONUtils.getStringOrError(request, webServiceJ, "url", serviceName);
                aWebService.put("url", conn.url);
                if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
                }
            }

            // The flag is read when given or when nothing is stored yet; an absent key then gives
            // false.
            if (webServiceJ.has("useCustomRootCertificatesFlag") || conn.useTrustStore == null) {
                conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, webServiceJ, "useCustomRootCertificatesFlag", false, serviceName);
                aWebService.put("useCustomRootCertificatesFlag", conn.useTrustStore);
            }

            if (webServiceJ.has("clientCertificateName")) {
                conn.privateKeyName = JSONUtils.nullableStringOrError(request, webServiceJ, "clientCertificateName", serviceName);
                aWebService.put("clientCertificateName", conn.privateKeyName);
                if (!validator.validateSSLPrivateKey(conn.privateKeyName, "clientCertificateName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("clientCertificateName")));
                }
            }

            if (webServiceJ.has("username")) {
                // username is not validated here. The WEB_SERVICE check at the end validates it
                // unless WS-Security is NONE.
                conn.serviceUser = JSONUtils.nullableStringOrError(request, webServiceJ, "username", serviceName);
                aWebService.put("username", conn.serviceUser);
            }

            if (webServiceJ.has("password")) {
                conn.servicePassword = JSONUtils.getStringOrError(request, webServiceJ, "password", serviceName);
                aWebService.put("password", "update");
                if (!validator.validateServicePassword(conn.servicePassword, "servicePassword")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("servicePassword")));
                }
            }

            if (webServiceJ.has("schemaVersion")) {
                try {
                    // An unknown version makes fromString throw IllegalArgumentException, which
                    // becomes a 400 naming the connection.
                    conn.version = WebDataServiceVersion.fromString(JSONUtils.getStringOrError(request, webServiceJ, "schemaVersion", serviceName)).getVersion();
                    aWebService.put("schemaVersion", conn.version);
                }
                catch (IllegalArgumentException e) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Web service version of connection '{0}' is not valid", serviceName)));
                }
            }

            // An absent useWSS with no starting value defaults to ALL, and an unknown value gives
            // a 400.
            if (webServiceJ.has("useWSS") || conn.wssUseType == null) {
                try {
                    conn.wssUseType = WSSecurityUseType.fromString(JSONUtils.defaultStringOrError(request, webServiceJ, "useWSS", WSSecurityUseType.ALL.toString(), serviceName)).toString();
                    aWebService.put("useWSS", conn.wssUseType);
                }
                catch (IllegalArgumentException e) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Web service ws-security use type of connection '{0}' is not valid", serviceName)));
                }
            }

            // An absent flag with no starting value defaults to false.
            if (webServiceJ.has("useWSSTimestampFlag") || conn.useWSSTimestamp == null) {
                conn.useWSSTimestamp = JSONUtils.defaultBooleanOrError(request, webServiceJ, "useWSSTimestampFlag", false, serviceName);
                aWebService.put("useWSSTimestampFlag", conn.useWSSTimestamp);
            }

            if (webServiceJ.has("bearerTokenName")) {
                conn.bearerTokenParam = JSONUtils.nullableStringOrError(request, webServiceJ, "bearerTokenName", serviceName);
                aWebService.put("bearerTokenName", conn.bearerTokenParam);
                if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
                }
            }

            // cookieParameterName is read only from API 12.2.17 on. Older callers keep the
            // starting value.
            if (version.isVersionOrHigher("12.2.17") && webServiceJ.has("cookieParameterName")) {
                conn.cookieParam = JSONUtils.nullableStringOrError(request, webServiceJ, "cookieParameterName", serviceName);
                aWebService.put("cookieParameterName", conn.cookieParam);
                if (conn.cookieParam != null && !validator.validateCookieParameterName(conn.cookieParam, "cookieParameterName")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("cookieParameterName")));
                }
            }

            // The pattern may be null, and the validator is still called with it.
            if (webServiceJ.has("soapActionPattern")) {
                conn.soapActionPattern = JSONUtils.nullableStringOrError(request, webServiceJ, "soapActionPattern", serviceName);
                aWebService.put("soapActionPattern", conn.soapActionPattern);

                if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("soapActionPattern")));
                }
            }
        }

        // When an existing WEB_SERVICE connection switches to METADATA_ONLY_SERVICE, metadata
        // (stored or supplied) must exist, and it is parsed again to set the version.
        if (serviceTypeTransition && DataServiceType.fromString(conn.serviceType) == DataServiceType.METADATA_ONLY_SERVICE) {
            if (conn.metadata == null) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Metadata service type does not contain any metadata content")));
            }
            extractMetadataVersion(serviceName, conn, request);
        }

        // Final checks by type run on the merged values. For example, a PUT that omits url for a
        // stored WEB_SERVICE connection is checked against the stored url.
        if (DataServiceType.fromString(conn.serviceType) == DataServiceType.WEB_SERVICE) {
            if (!validator.validateServiceUrl(conn.url, "serviceUrl")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
            }

            // User and password are required unless WS-Security is NONE.
            if (WSSecurityUseType.fromString(conn.wssUseType) != WSSecurityUseType.NONE) {
                if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
                }

                if (!validator.validateServicePassword(conn.servicePassword, "password")) {
                    throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
                }
            }

            if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
            }

            if (conn.cookieParam != null && !validator.validateCookieParameterName(conn.cookieParam, "cookieParameterName")) {
                // Only this failure carries an extra code, 'INVALID_COOKIE_PARAM', with the 400.
                throw new RESTBadRequestException( request.localize(validator.getLocaliserErrors().get("cookieParameterName")), "INVALID_COOKIE_PARAM");
            }

            if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("soapActionPattern")));
            }

            // With NONE, credentials and the timestamp flag are dropped after validation, so the
            // stored connection keeps none of them.
            if (WSSecurityUseType.fromString(conn.wssUseType) == WSSecurityUseType.NONE) {
                conn.serviceUser = null;
                conn.servicePassword = null;
                conn.useWSSTimestamp = false;
            }
        }
        else if (DataServiceType.fromString(conn.serviceType) == DataServiceType.ENGAGEMENT_CLOUD) {
            // For ENGAGEMENT_CLOUD the user is validated with the third argument true, unlike for
            // the other types. The password and the bearer token name are always checked.
            if (!validator.validateServiceUser(conn.serviceUser, "username", true)) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
            }

            if (!validator.validateServicePassword(conn.servicePassword, "password")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
            }
            if (!validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
            }
            // Only the two bearer token names 'jwt' and 'oraAccessToken' are accepted.
            if (!conn.bearerTokenParam.equals("jwt") && !conn.bearerTokenParam.equals("oraAccessToken")) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Bearer token must be either 'jwt' or 'oraAccessToken'")));
            }
        }
        else if (DataServiceType.fromString(conn.serviceType) == DataServiceType.RIGHT_NOW) {
            // For RIGHT_NOW the user is checked; the password is optional, and only one that is
            // present gets validated.
            if (!validator.validateServiceUser(conn.serviceUser, "username", false)) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
            }

            if (conn.servicePassword != null && !validator.validateServicePassword(conn.servicePassword, "password")) {
                throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
            }
        }

        return conn;
    }

    /**
     * Parses conn.metadata with MetadataDetails, replacing it with the parsed response and setting
     * conn.version. Any exception becomes a 400 naming the connection.
     */
    private static void extractMetadataVersion(String serviceName, ConnectionData conn, RESTRequest request) {
        try {
            MetadataDetails details = MetadataDetails.parseResponse(conn.metadata);
            conn.metadata = details.getMetadataResponse();
            conn.version = details.getVersion().toString();
        }
        catch (Exception ex) {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Metadata of connection '{0}' is not valid", serviceName)));
        }
    }

    /**
     * Requires at least one workspace, and each must be in workspaceSet. The first unknown name is
     * reported: ['Sales','Other'] with set {'Sales'} gives "Workspace 'Other' does not exist."
     */
    private static List<String> validateWorkspaces(List<String> workspaces, Set<String> workspaceSet, RESTRequest request) throws RESTException {
        if (workspaces.isEmpty()) {
            throw new RESTBadRequestException(
                    request.localize(
                            new LocalizableMessage("At least one workspace must be selected.")
                            )
                    );
        }
        for (String collName : workspaces) {
            if (!workspaceSet.contains(collName)) {
                throw new RESTBadRequestException(
                        request.localize(
                                new LocalizableMessage("Workspace '{0}' does not exist.", collName)
                                )
                        );
            }
        }
        return workspaces;
    }

    /**
     * Rejects a missing type. For an existing connection it permits only the same type or a switch
     * between WEB_SERVICE and METADATA_ONLY_SERVICE.
     */
    private static void validateDataService(String newDataService, String currDataService, RESTRequest request) throws RESTException {
        if (newDataService == null) {
            throw new RESTBadRequestException(
                    request.localize(
                            new LocalizableMessage("ServiceType must be specified")
                            )
                    );
        }

        if (currDataService != null) {
            DataServiceType serviceType = DataServiceType.fromString(currDataService);
            DataServiceType newServiceType = DataServiceType.fromString(newDataService);

            // Example: RIGHT_NOW to WEB_SERVICE makes all three clauses true and throws.
            // WEB_SERVICE to METADATA_ONLY_SERVICE makes the second clause false and passes.
            if (serviceType != newServiceType &&
                    ( serviceType != DataServiceType.WEB_SERVICE        || newServiceType != DataServiceType.METADATA_ONLY_SERVICE ) &&
                    ( serviceType != DataServiceType.METADATA_ONLY_SERVICE || newServiceType != DataServiceType.WEB_SERVICE        ) ) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("A connection type can change from 'web service' to 'metadata only' or vice versa.")));
            }
        }
    }

    /**
     * Checks every entry before writing: no name may already exist, and at most one RIGHT_NOW
     * connection may result, counting any already stored. It then writes the entries in order with
     * an audit each and answers 201 with a GET of the written names. Entries written before a
     * failing one stay written.
     */
    private void createConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, final Map<String, JSONObject> aConnectionByName) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        String serviceCloudName = null;
        // Check that the requested service doesn't exist
        for (final ConnectionData connD : conns) {
            DataServiceType serviceType = DataServiceType.fromString(connD.serviceType);
            if (serviceType == DataServiceType.RIGHT_NOW) {
                if (serviceCloudName != null) {
                    throw request.getRESTException(new RESTConflictException(request.localize(
                        new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", connD.serviceName))));
                }

                serviceCloudName = connD.serviceName;
            }

            // _getByName is called without a permission context, so names the caller cannot see
            // still conflict.
            DataService ds = dataServiceService._getByName(connD.serviceName);
            if (ds != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(
                            new LocalizableMessage("DataService {0} already exists", connD.serviceName))));
            }
        }

        if (serviceCloudName != null) {
            // A stored RIGHT_NOW connection of any name blocks adding another.
            DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
            if (serviceCloudConnection != null) {
                throw request.getRESTException(new RESTConflictException(request.localize(
                    new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", serviceCloudName))));
            }
        }

        // Add the new services
        final ArrayList<String> ids = new ArrayList<>(conns.size());
        for (final ConnectionData connD : conns) {
            final DataService dataService = populateDataService(connD);
            final JSONObject aConnection = aConnectionByName.get(connD.serviceName);
            final Audit audit = audits.add(
                new Audit(
                    String.format("Created connection '%s'", connD.serviceName),
                    String.format("Cannot create connection '%s'", connD.serviceName),
                    AuditObjectType.CONNECTION, AuditOperation.CREATE));
            audit.overrideDetails(aConnection);
            try {
                // ENGAGEMENT_CLOUD entries take the multi-step path. Other types are added, then
                // password and secrets are set by the new ID, then the cache entry is refreshed.
                if (DataServiceType.fromString(connD.serviceType) == DataServiceType.ENGAGEMENT_CLOUD) {
                    createEngagementConnection(request, ctx, connD, dataService, audit);
                }
                else {
                    int dsId = dataServiceService.addService(dataService, ctx);
                    audit.setObjectID(dsId);

                    // Update additional data
                    if (connD.servicePassword != null) {
                        // Secrets are written after addService because they are set by the ID it
                        // returns. A null value means none was given.
                        dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);
                    }

                    if (connD.sharedSecret != null) {
                        dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);
                    }

                    if (connD.rnSharedSecret != null) {
                        dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);
                    }

                    // update the cache with all the latest data
                    dataServiceService._replaceDataServiceCache(dsId);
                }
                audit.setSuccess();
            }
            catch (HubRuntimeException e) {
                audit.setFail(e.getMessage());
                // Service failures mark this connection's audit failed and give a 500 naming it.
                throw request.getRESTException(new RESTInternalServerException(request.localize(
                    new LocalizableMessage("Error creating connection {0}: {1}", connD.serviceName, e.getMessage()))));
            }

            ids.add(connD.serviceName);
        }

        // 201 is set before the GET, so the response body is the read of the created names under
        // that code.
        request.setResponseCode(RESTRequest.ResponseCode.CREATED);
        // Added so that failures in the follow-up read are recorded on an audit of their own.
        audits.add(new Audit("", "Cannot read one ore more created connections", AuditObjectType.CONNECTION, AuditOperation.READ));
        try {
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        }
        finally {
            // Puts this Audits back as the request's audit after the GET, even when the GET
            // throws.
            request.setAudit(audits);
        }

    }

    /**
     * Creates an ENGAGEMENT_CLOUD connection. It reads the captured login credentials, picks a
     * free API client name, tests the endpoint, creates the API client with Project Admin on each
     * workspace, then adds the connection and a topology entry. If either of the last two steps
     * fails, the connection and the API client are removed again; failures before the client
     * exists leave nothing stored.
     */
    private void createEngagementConnection(RESTRequest request, PermissionContext ctx, final ConnectionData connD, final DataService dataService, final Audit audit) throws HubPermissionException, Exception {
        String clientName = null, clientSecret = null;
        String topoUsername = null, topoPassword = null;

        // For Engagement service types we need to do 3 things: create an API client, create a topology entry, create the connection.
        JSONObject creds = JsonEcLoginToken.getCredentials(connD.ecLoginToken, WebUtil.getAuthenticationToken(request.getHttpRequest()));
        String captureState = creds.getString("state");
        // The login must be in state 'captured'; any other state gives a 409.
        if (!"captured".equals(captureState)) {
            throw new RESTConflictException(request.localize(new LocalizableMessage("Login was not completed in time")));
        }
        topoUsername = creds.getString("ecId");
        topoPassword = creds.getString("ecSecret");

        // Create a random secret for the API client, and get a unique name for the API client username
        UserService userService = ServiceLocator.getInstance().getUserService();
        clientSecret = userService.generateLongUserPassword(ctx);
        // Example: name 'My Conn' gives 'my_conn_api_client'. If that is taken the loop tries
        // 'my_conn_api_client1', then 2, and so on until a free name is found.
        clientName = connD.serviceName.toLowerCase().replaceAll("\\s", "_") + "_api_client";
        if (userService.getAuthEntity(clientName, ctx) != null) {
            String basename = clientName;
            int appendNo = 1;
            do {
                clientName = basename + (appendNo++);
            } while (  userService.getAuthEntity(clientName, ctx) != null );
        }

        String hostname = EngagementTopologyManager.cleanHostname(connD.url);
        // A non-null result means the endpoint test failed. The message joins a generic prefix and
        // the test's error, and nothing has been created yet.
        Localizable error = EngagementTopologyManager.testEngagementEndpoint(hostname, topoUsername, topoPassword);
        if (error != null) {
            String msg = request.localize(new LocalizableMessage("Error creating connection")) + ":" + request.localize(error);
            audit.setFail(msg);
            throw new RESTInternalServerException(msg);
        }

        // Now we have the information from the user and have tested it, we can create the API client
        List<String> roles = new ArrayList<>(1);
        roles.add("Project Admin");
        final Map<String,List<String>> workspaces = new HashMap<>();
        // Every workspace of the connection maps to the same one-role list.
        for (String wsName : connD.workspaces) {
            workspaces.put(wsName, roles);
        }
        try {
            userService.createApiClientLocalPassword(clientName, workspaces, clientSecret, false, ctx);
            dataService.setAssociatedApiClientUserName(clientName);
            dataService.setAssociatedApiClientId(userService.getApiClientByIdentifier(clientName).getId());
        }
        catch( Exception e ) {
            // Errors with a displayable message keep it; others are wrapped together with the
            // exception text.
            final String msg = e instanceof DisplayableMessageException
                    ? request.localize(((DisplayableMessageException)e).getDisplayableMessage())
                    : request.localize(new LocalizableMessage("Could not create API Client: {0}", e.getMessage()));
                audit.setFail(msg);
                throw new RESTInternalServerException(msg);
         }

        // Add the connection and the topology entry; on failure remove the connection and the API client again
        RESTException restEx = null;
        // Stays null when addService fails, so the clean-up deletes only what was created.
        Integer dsId = null;
        try {
            dsId = dataServiceService.addService(dataService, ctx);

            audit.setObjectID(dsId);

            // Update additional data
            if (connD.servicePassword != null) {
                dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);
            }

            String hubUrl = request.getHttpRequest().getRequestURL().toString();
            // The base URL is the request URL cut before '/opa-hub'. For example a request to
            // <base>/opa-hub/api/... yields <base>, which is registered with the topology entry.
            hubUrl = hubUrl.substring(0, hubUrl.indexOf("/opa-hub"));
            error = EngagementTopologyManager.createEngagementTopologyEntry(hubUrl, hostname, topoUsername, topoPassword, clientName, clientSecret);
            if ( error != null ) {
                restEx = new RESTInternalServerException(request.localize(error));
            }
        }
        catch (Exception e) {
            restEx = request.getRESTException(e);
        }

        // The cache is refreshed only when every step succeeded.
        if (restEx == null) {
            // update the cache with all the latest data
            dataServiceService._replaceDataServiceCache(dsId);
        }
        else {
            // clean up
            if (dsId != null) {
                dataServiceService.deleteService(dsId, ctx);
            }
            // The API client is always removed by name on failure, since it was created before
            // this block.
            ServiceLocator.getInstance().getUserService().deleteAuthenticationEntity(clientName, ctx);
            audit.setFail(restEx.getLocalizedMessage());
            throw restEx;
        }
    }

    /**
     * Uses the same pre-checks as createConnections, but refuses ENGAGEMENT_CLOUD entries
     * outright. Each entry with a serviceId updates the stored connection, and one without is
     * added. It ends with a GET of the written names and sets no response code itself.
     */
    private void replaceOrCreateConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, final Map<String, JSONObject> aConnectionByName) throws Exception {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        String serviceCloudName = null;
        Integer serviceCloudId = null;
        for (final ConnectionData connD : conns) {
            DataServiceType serviceType = DataServiceType.fromString(connD.serviceType);

            // Check that we're not trying to add a second service cloud connection
            if (serviceType == DataServiceType.RIGHT_NOW) {
                // The RIGHT_NOW entry's ID, which is null when new, is kept to decide below
                // whether it would be a second such connection.
                if (serviceCloudName == null) {
                    serviceCloudName = connD.serviceName;
                    serviceCloudId = connD.serviceId;
                }
                else {
                    throw request.getRESTException(new RESTConflictException(request.localize(
                        new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", connD.serviceName))));
                }
            }
            else if (serviceType == DataServiceType.ENGAGEMENT_CLOUD) {
                throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Connections with the service type '{0}' can not be created or modified.", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
            }
        }

        // A new ServiceCloud connection conflicts with an existing one
        if (   serviceCloudName != null && serviceCloudId == null ) {
            // A replaced RIGHT_NOW connection is the stored one, so only a new one is checked
            // against storage.
            DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
            if (serviceCloudConnection != null ) {
                throw request.getRESTException(new RESTConflictException(request.localize(
                    new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", serviceCloudName))));
            }
        }

        // Add the new services
        final ArrayList<String> ids = new ArrayList<>(conns.size());
        for (final ConnectionData connD : conns) {
            final DataService dataService = populateDataService(connD);
            final JSONObject aConnection = aConnectionByName.get(connD.serviceName);

            // add or update
            if (dataService.getId() != null) {
                Audit audit = audits.add(
                    new Audit(
                        String.format("Replaced existing connection '%s'", dataService.getName()),
                        String.format("Cannot replace existing connection '%s'", dataService.getName()),
                        AuditObjectType.CONNECTION, AuditOperation.UPDATE));
                audit.setObjectID(dataService.getId());
                audit.overrideDetails(aConnection);

                // Checks the stored type again on the built DataService before anything is
                // written.
                if ( dataService.isEngagementCloudType() ) {
                    throw new RESTBadRequestException(request.localize(
                        new LocalizableMessage("Connections with the service type '{0}' can not be modified.", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
                }

                LOG.info("Replacing existing connection " + dataService.getName());
                try {
                    // Passes the new DataService's collection names, so the request's workspace
                    // list replaces the stored one.
                    dataServiceService.updateDataService(dataService, false, null, false, null, dataService.getCollectionNames(), ctx);

                    // Update additional data
                    if (connD.servicePassword != null) {
                        dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);
                    }

                    if (connD.sharedSecret != null) {
                        dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);
                    }

                    if (connD.rnSharedSecret != null) {
                        dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);
                    }

                    // update the cache with all the latest data
                    dataServiceService._replaceDataServiceCache(dataService.getId());

                    audit.setSuccess();
                }
                catch (HubRuntimeException e) {
                    audit.setFail(e.getMessage());
                    throw request.getRESTException(new RESTInternalServerException(request.localize(
                        new LocalizableMessage("Error replacing connection {0}: {1}", connD.serviceName, e.getMessage()))));
                }
            }
            else {
                Audit audit = audits.add(
                    new Audit(
                        String.format("Created connection '%s'", connD.serviceName),
                        String.format("Cannot create connection '%s'", connD.serviceName),
                        AuditObjectType.CONNECTION, AuditOperation.CREATE));
                audit.overrideDetails(aConnection);

                try {
                    int dsId = dataServiceService.addService(dataService, ctx);

                    audit.setObjectID(dsId);

                    // Update additional data
                    if (connD.servicePassword != null) {
                        dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);
                    }

                    if (connD.sharedSecret != null) {
                        dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);
                    }

                    if (connD.rnSharedSecret != null) {
                        dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);
                    }

                    // update the cache with all the latest data
                    dataServiceService._replaceDataServiceCache(dsId);

                    audit.setSuccess();
                }
                catch (HubRuntimeException e) {
                    audit.setFail(e.getMessage());
                    throw request.getRESTException(new RESTInternalServerException(request.localize(
                        new LocalizableMessage("Error creating connection {0}: {1}", connD.serviceName, e.getMessage()))));
                }
            }

            ids.add(connD.serviceName);
        }

        audits.add(new Audit("", "Cannot read one or more created or replaced connections", AuditObjectType.CONNECTION, AuditOperation.READ));
        try {
            dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
        }
        finally {
            request.setAudit(audits);
        }
    }

    /**
     * Updates one existing connection from an already merged ConnectionData. For ENGAGEMENT_CLOUD
     * it needs API 12.2.17 or higher, keeps the linked API client and gives that client Project
     * Admin on exactly the connection's workspaces. Secrets are written afterwards, and before
     * each one the audit's failure message is set to name that step.
     */
    static void updateConnection(DataServiceService dataServiceService, ConnectionData connD, RESTRequest request, Audit connectionAudit, Audits audits, APIVersion apiVersion, PermissionContext ctx) throws Exception {
        DataService dataService = populateDataService(connD);
        // Set once the main update has succeeded, so a later HubRuntimeException marks the audit
        // failed. Earlier ones are converted without touching the audit.
        boolean hasChanges = false;
        String name = dataService.getName();
        // No ID means no stored connection matched, which gives a 400.
        if (dataService.getId() == null) {
            throw request.getRESTException(new RESTBadRequestException(request.localize(
                new LocalizableMessage("Connection {0} cannot be updated because it doesn't exist.", name))));
        }
        if (dataService.isEngagementCloudType() ) {
            if (!apiVersion.isVersionOrHigher("12.2.17")) {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Connections with the service type '{0}' can not be " +
                    "modified using this API version.", DataServiceType.ENGAGEMENT_CLOUD.toJSONString())));
            }
            // We need to carry over these properties because the returned data service from populateDataService does not have them
            final DataService existingService = dataServiceService._getById(dataService.getId());
            // The linked client's ID and name are copied from the stored connection so the update
            // keeps the link.
            dataService.setAssociatedApiClientId(existingService.getAssociatedApiClientId());
            dataService.setAssociatedApiClientUserName(existingService.getAssociatedApiClientUserName());
        }
        try {
            dataServiceService.updateDataService(dataService, false, null, false, null, dataService.getCollectionNames(), ctx);
            if ( dataService.getType() == DataServiceType.ENGAGEMENT_CLOUD && dataService.hasAssociatedApiClient() ) {
                UserService userService = ServiceLocator.getInstance().getUserService();
                ApiClient client = userService.getApiClientById(dataService.getAssociatedApiClientId());
                final Map<String, List<String>> oldClientWorkspaces = UsersResource.getExistingWorkspaces(client);
                // Every workspace gets the same single Project Admin role, as when the client was
                // created.
                final Map<String, List<String>> newClientWorkspaces = new HashMap<>(dataService.getCollectionNames().size());
                for (String workspace : dataService.getCollectionNames()) {
                    List<String> roles = new ArrayList<>(1);
                    roles.add("Project Admin");
                    newClientWorkspaces.put(workspace, roles);
                }
                Audit ecClientAudit = audits.add(new Audit(String.format("Updated linked API client '%s'", client.getIdentifier()),
                    String.format("Cannot update linked API Client '%s'", client.getIdentifier()), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
                // Only a non-empty difference between the old and new workspace maps is added to
                // the client's audit details.
                final Map<String, List<String>> workspaceDifference = UsersResource.getWorkspaceDifferences(oldClientWorkspaces, newClientWorkspaces);
                if( !workspaceDifference.isEmpty() ) {
                    ecClientAudit.addDetail("workspaces", AuditDetailUtil.normalizeUserCollectionsAllowEmpty(workspaceDifference));
                }
                // The client's workspace roles are replaced with the new map.
                userService.updateAuthenticationEntityByIdentifier(client.getIdentifier(), client, newClientWorkspaces, ctx);
                ecClientAudit.setSuccess();
            }
            hasChanges = true;
            // Update additional data
            if (connD.servicePassword != null) {
                // The failure message is overridden before each step so that a failure reports
                // which secret could not be written.
                connectionAudit.overrideNegativeMessage(String.format("Cannot update password of updated connection '%s'", name));
                dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);
            }

            if (connD.sharedSecret != null) {
                connectionAudit.overrideNegativeMessage(String.format("Cannot update shared secret of updated connection '%s'", name));
                dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);
            }

            if (connD.rnSharedSecret != null) {
                connectionAudit.overrideNegativeMessage(String.format("Cannot update rightnow shared secret of updated connection '%s'", name));
                dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);
            }

            // update the cache with all the latest data
            dataServiceService._replaceDataServiceCache(dataService.getId());
        }
        catch (InvalidCollectionsException e) {
            // Invalid collections give a 409; other service failures give a 500 that keeps the
            // cause.
            connectionAudit.setFail(e.getMessage());
            throw request.getRESTException(new RESTConflictException(request.localize(
                new LocalizableMessage("Error updating connection {0}: {1}", connD.serviceName, e.getMessage()))));
        }
        catch (HubRuntimeException e) {
            if (hasChanges) {
                connectionAudit.setFail(e.getMessage());
            }
            throw request.getRESTException(new RESTInternalServerException(request.localize(
                    new LocalizableMessage("Error updating connection {0}: {1}", connD.serviceName, e.getMessage()))
                    , e
                )
                );
        }
    }

    /**
     * Copies a stored connection into ConnectionData, including decoded secrets, or returns
     * defaults when there is none. A secret that fails to decode stays null, and the writers read
     * null as leaving it unchanged.
     */
    private static ConnectionData populateConnectionData(DataService ds) {
        ConnectionData data;
        if( ds != null) {
            data = new ConnectionData();
            data.serviceId = ds.getId();
            data.serviceName = ds.getName();
            data.serviceType = String.valueOf(ds.getType());
            data.lastUpdated = ds.getLastUpdated();
            data.status = ds.getStatus();
            // A copy, so edits during the merge do not reach the stored connection's list.
            data.workspaces = new ArrayList<>(ds.getCollectionNames());
            data.metadata = ds.getMetadata();
            data.url = ds.getUrl();
            data.useTrustStore = ds.useTrustStore();
            data.privateKeyName = ds.getSSLPrivateKeyName();
            data.serviceUser = ds.getServiceUser();
            try {
                data.servicePassword = ds.getDecodedServicePassword();
            }
            catch( HubRuntimeException e ) {
                // password cannot be decoded; leave it unset
            }
            data.cxSiteName = ds.getCxSiteName();
            try {
                // Both shared secrets share one try, so if the first fails to decode the second is
                // not read either.
                data.sharedSecret = ds.getDecodedSharedSecret();
                data.rnSharedSecret = ds.getDecodedRNSharedSecret();
            }
            catch( HubRuntimeException e ) {
                // shared secrets cannot be decoded; leave them unset
            }
            data.version = ds.getVersion() == null ? null : ds.getVersion().toString();
            data.wssUseType = String.valueOf(ds.getWssUseType());
            data.useWSSTimestamp = ds.isUseWSSTimestamp();
            data.bearerTokenParam = ds.getBearerTokenParam();
            data.cookieParam = ds.getCookieParam();
            data.soapActionPattern = ds.getSOAPActionPattern();
        }
        else {
            data = ConnectionData.defaultData();
        }
        return data;
    }

    /**
     * Builds the DataService to store: a new one when serviceId is null, otherwise one carrying
     * the ID so the service layer updates it. useWSSTimestamp, status and useTrustStore are
     * unboxed and must be non-null; defaultData and the merge in getDataServiceFromJSON set them.
     */
    private static DataService populateDataService(ConnectionData conn) {
        final DataService ds;
        if( conn.serviceId == null ) {
            ds = new DataService(
                conn.serviceName,
                DataServiceType.fromString(conn.serviceType),
                WebDataServiceVersion.fromString(conn.version),
                conn.serviceUser,
                conn.url,
                conn.cxSiteName,
                conn.soapActionPattern,
                conn.bearerTokenParam,
                conn.cookieParam,
                WSSecurityUseType.fromString(conn.wssUseType),
                conn.useWSSTimestamp.booleanValue(),
                conn.status.intValue(),
                conn.metadata,
                conn.useTrustStore.booleanValue(),
                conn.privateKeyName);
        }
        else {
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
                conn.cookieParam,
                WSSecurityUseType.fromString(conn.wssUseType),
                conn.useWSSTimestamp.booleanValue(),
                conn.status.intValue(),
                conn.metadata,
                conn.useTrustStore.booleanValue(),
                conn.privateKeyName);
        }
        // Workspaces go into a TreeSet, so duplicates collapse and the names are sorted.
        ds.setCollectionNames(new TreeSet<>( conn.workspaces ) );
        return ds;
    }

    /**
     * Mutable holder for one connection between parsing and storage. Boxed fields let null mean
     * 'not set', and the secrets are held in plain text.
     */
    protected static final class ConnectionData {
        Integer serviceId;
        String serviceName;
        String serviceType;
        Date lastUpdated;
        Integer status;
        List<String> workspaces;
        String metadata;
        String url;
        Boolean useTrustStore;
        String privateKeyName;
        String serviceUser;
        String servicePassword;
        String cxSiteName;
        String sharedSecret;
        String rnSharedSecret;
        String version;
        String wssUseType;
        Boolean useWSSTimestamp;
        String bearerTokenParam;
        String cookieParam;
        String soapActionPattern;
        /**
         * Read only for ENGAGEMENT_CLOUD and not copied into DataService.
         * createEngagementConnection uses it to fetch the login credentials.
         */
        String ecLoginToken;

        /**
         * Lists every field except serviceId and ecLoginToken.
         */
        @Override
        public String toString() {
            return "ConnectionData { " +
                    "serviceName='" + serviceName + '\'' +
                    ", serviceType='" + serviceType + '\'' +
                    ", lastUpdated=" + lastUpdated +
                    ", status=" + status +
                    ", workspaces=" + workspaces +
                    ", metadata='" + metadata + '\'' +
                    ", url='" + url + '\'' +
                    ", useTrustStore=" + useTrustStore +
                    ", privateKeyName=" + privateKeyName +
                    "', serviceUser='" + serviceUser + '\'' +
                    ", servicePassword='" + servicePassword + '\'' +
                    ", cxSiteName='" + cxSiteName + '\'' +
                    ", sharedSecret='" + sharedSecret + '\'' +
                    ", rnSharedSecret='" + rnSharedSecret + '\'' +
                    ", version='" + version + '\'' +
                    ", wssUseType='" + wssUseType + '\'' +
                    ", useWSSTimestamp=" + useWSSTimestamp +
                    ", bearerTokenParam='" + bearerTokenParam +
                    ", cookieParam='" + cookieParam + '\'' +
                    ", soapActionPattern='" + soapActionPattern + '\'' +
                    " }";
        }

        /**
         * Starting point for new connections: blank URL, no custom root certificates, no
         * WS-Security timestamp, WS-Security ALL and status 0. Every other field stays null until
         * the request sets it.
         */
        public static ConnectionData defaultData() {
            final ConnectionData data = new ConnectionData();
            data.url = "";
            data.useTrustStore = false;
            data.useWSSTimestamp = false;
            data.wssUseType = WSSecurityUseType.ALL.toString();
            data.status = 0;
            return data;
        }
    }
}
