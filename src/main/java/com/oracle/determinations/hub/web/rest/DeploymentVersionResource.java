/*
 * Exposes one version of one deployment as a REST resource. Static code builds a descriptor of its
 * properties and allowed methods for each API version, and instances answer GET, PATCH and DELETE
 * for the Deployment and DeploymentVersion they hold. getPropertyValue and hideProperty read those
 * two objects. Sub-resources for the snapshot, compiled project, URL parameters and locales are
 * built on demand, each with an audit record attached to the request. The snapshot buffer and
 * model extractor are cached on the instance so repeated sub-resource lookups reuse one download,
 * and PATCH re-reads the version and replies as a GET would.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.DataServiceProtocol;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.RBModelExtractor;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResourceProperty;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Holds one version of one deployment; deployment and version can be replaced by dispatchPatch, so
 * later reads in the same request see the updated data.
 */
public class DeploymentVersionResource extends SingularResource {

    /**
     * Property names shared by createDescriptor, getPropertyValue and hideProperty; the three
     * switch on the same strings, so renaming one needs the same change in all of them.
     */
    static final String DEFINITION = "definition";
    static final String OPERATIONS = "operations";
    static final String OPERATION_NAME = "operationName";
    static final String OPERATION_REGISTERED = "operationRegistered";
    static final String HREF = "href";

    /**
     * Factory keyed by APIVersion whose create builds the plain, non-active descriptor;
     * getResourceDescriptor and the active variant both read it through get.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE =
    new CachedFactory<APIVersion, SingularResourceDescriptor>() {
        public SingularResourceDescriptor create(APIVersion api) {
            return createDescriptor(false, api);
        }
    };

    /**
     * Same keying for the active-version descriptor; its create copies the plain descriptor from
     * DESCRIPTOR_CACHE rather than building a new property tree.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> ACTIVE_DESCRIPTOR_CACHE =
    new CachedFactory<APIVersion, SingularResourceDescriptor>() {
        public SingularResourceDescriptor create(APIVersion api) {
            return createDescriptor(true, api);
        }
    };

    /**
     * With activeVersion true it only prepares the GET summary and description overrides and
     * returns a copy of the plain descriptor renamed to 'active'/'activeVersion'. Otherwise it
     * builds the full property tree, varying it by the 12.2.15, 12.2.16 and 12.2.17 API thresholds
     * and the modules feature. The active case calls DESCRIPTOR_CACHE.get while holding this
     * static lock, which may re-enter this method on the same thread; Java monitors are reentrant,
     * so that does not block.
     */
    public static synchronized SingularResourceDescriptor createDescriptor(boolean activeVersion,
                                                                           APIVersion api) {

        // Stays null for the plain descriptor, which keeps the default GET summary; only the
        // active copy overrides it.
        Map<RESTRequest.Method, String> SUMMARY_OVERRIDES = null;
        if ( activeVersion ) {
            SUMMARY_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
            SUMMARY_OVERRIDES.put(RESTRequest.Method.GET, "Get active deployment version");
        }

        Map<RESTRequest.Method, String> DESCRIPTION_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        if ( activeVersion ) {
            DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET, "This operation will get the active deployment version.");
        } else {
            DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET, "This operation will get a deployment version. " +
                                                              "The deployment version id is an integer, or the aliases 'latest' or 'active'.");
        }

        // Early return: the active descriptor shares every property of the plain one, so nothing
        // below runs for it.
        if ( activeVersion ) {
            return DESCRIPTOR_CACHE.get(api).copy("active", "activeVersion", SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES);
        }

        // Starts from the default item response codes and declares 410 Gone for GET, PATCH and
        // DELETE; dispatchDelete throws RESTGoneException for a version already marked deleted.
        Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
            ResponseUtils.defaultCollectionItemResponseMethods()
                .addResponseCodes(RESTRequest.Method.GET, 410)
                .addResponseCodes(RESTRequest.Method.PATCH, 410)
                .addResponseCodes(RESTRequest.Method.DELETE, 410)
                .build();

        final String uriName     = activeVersion ? "activeVersion" : "deployment-version";
        final String catalogName = (activeVersion ? "active-" : "") + "deployment-version";
        // The id property is versionNo, whose value as text is the id the constructor passes to
        // the superclass.
        final SingularResourceDescriptor DESCRIPTOR =
            new SingularResourceDescriptor(uriName,
                                           catalogName,
                                           "A deployment version",
                                           SUMMARY_OVERRIDES,
                                           DESCRIPTION_OVERRIDES,
                                           "versionNo",
                                           EnumSet.of(RESTRequest.Method.GET,
                                                      RESTRequest.Method.DELETE,
                                                      RESTRequest.Method.PATCH),
                                           RESPONSE_CODES);

        // Kept in a local because setRequiredProperty below needs the property object, as with
        // activeVersionProp and snapshotProp.
        final Property descriptionProp =
            DESCRIPTOR.addBasicProperty("description",
                                        Property.Type.STRING,
                                        "The description for this deployment version.",
                                        Property.PropertyAttribute.Required);

        DESCRIPTOR.addBasicProperty("versionNo",
                                    Property.Type.INTEGER,
                                    "The auto-generated version number for this deployment version.",
                                    Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty("addedBy",
                                    Property.Type.STRING,
                                    "The user name of the authorized user who uploaded this deployment version.",
                                    Property.PropertyAttribute.ReadOnly);

        final Property activeVersionProp =
            DESCRIPTOR.addBasicProperty("activeVersionFlag",
                                        Property.Type.BOOLEAN,
                                        "True if this version is the currently-active version of this deployment, otherwise false." +
                                        " Only one version of a deployment may be active at any one time.",
                                        Property.PropertyAttribute.Required);

        // From API 12.2.16 the data source becomes writable: the object is Optional and its name
        // and type Nullable. Earlier versions mark all three ReadOnly.
        Property.PropertyAttribute   DS_ATTR = api.isVersionOrHigher("12.2.16") ?
            Property.PropertyAttribute.Optional : Property.PropertyAttribute.ReadOnly;
        Property.PropertyAttribute DS_NAME_ATTR = api.isVersionOrHigher("12.2.16") ?
            Property.PropertyAttribute.Nullable : Property.PropertyAttribute.ReadOnly;

        ObjectProperty dataSourceProp =
            DESCRIPTOR.addObjectProperty("dataSource",
                                         "Data service used by this deployment version," +
                                         " extracted from the snapshot data.",
                                         DS_ATTR);

        BasicProperty dsName =
            dataSourceProp.addBasicProperty("name",
                                            Property.Type.STRING,
                                            "The name of the data source.",
                                            DS_NAME_ATTR);

        BasicProperty dsType =
            dataSourceProp.addBasicProperty("type",
                                            Property.Type.STRING,
                                            "The type of data source.",
                                            DS_NAME_ATTR,
                                            Arrays.asList(new String[]{
                                                    "RightNow",
                                                    "MetadataOnlyService",
                                                    "WebService",
                                                    "GenericProvider",
                                                    "IntegrationCloud"
                                            }));

        DESCRIPTOR.addBasicProperty("opaVersion",
                                    Property.Type.STRING,
                                    "The version of Policy Modeling used to generate this deployment snapshot," +
                                    " extracted from the snapshot data.",
                                    Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty("date",
                                    Property.Type.DATETIME,
                                    "The date and time that this deployment version was uploaded.",
                                    Property.PropertyAttribute.ReadOnly);

        // From 12.2.15 the compiled project stays reachable as a sub-resource but is hidden from
        // the listed properties; older APIs show it read-only.
        DESCRIPTOR.addResourceProperty("rulebase",
                                       DeploymentVersionRulebaseV12_2_12.DESCRIPTOR,
                                       api.isVersionOrHigher("12.2.15") ?
                                       Property.PropertyAttribute.HiddenReadOnly :
                                       Property.PropertyAttribute.ReadOnly);

        final Property snapshotProp =
            DESCRIPTOR.addResourceProperty("snapshot",
                                           DeploymentVersionSnapshotV12_2_6.DESCRIPTOR);

        DESCRIPTOR.setRequiredProperty(descriptionProp, RESTRequest.Method.POST);
        DESCRIPTOR.setRequiredProperty(activeVersionProp, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
        // Without modules the snapshot is required on POST. With modules a version can come from
        // an uploaded snapshot or a module definition, so both are optional on POST and neither
        // alone is required.
        if ( !api.features.isEnabledModules() ) {
            DESCRIPTOR.setRequiredProperty(snapshotProp, RESTRequest.Method.POST);
        } else {
            ObjectProperty definitionProp =
                DESCRIPTOR.addObjectProperty(DEFINITION,
                                             "The definition of the module to deploy.");
            // Reuses the module version resource's layout for the definition object; hideProperty
            // returns true for it in every case.
            ModuleVersionResource.defineDefinition(definitionProp);

            DESCRIPTOR.setOptionalProperty(snapshotProp, RESTRequest.Method.POST);
            DESCRIPTOR.setOptionalProperty(definitionProp, RESTRequest.Method.POST);
        }

        // Only from 12.2.16, where dataSource is writable: when it is supplied on POST or PATCH
        // its name is required and its type may be left out.
        if ( api.isVersionOrHigher("12.2.16") ) {
            DESCRIPTOR.setOptionalProperty(dataSourceProp,
                                           RESTRequest.Method.POST,
                                           RESTRequest.Method.PATCH);
            dataSourceProp.setRequiredProperty(dsName,
                                               RESTRequest.Method.POST,
                                               RESTRequest.Method.PATCH);
            dataSourceProp.setOptionalProperty(dsType,
                                               RESTRequest.Method.POST,
                                               RESTRequest.Method.PATCH);
        }

        // Seed-data URL parameters and locales are read-only sub-resources from 12.2.15;
        // getSubResourceInstance serves both from the same cached model extractor.
        if ( api.isVersionOrHigher("12.2.15") ) {
            DESCRIPTOR.addResourceProperty("urlParameters",
                                           DeploymentVersionURLParametersV12_2_15.DESCRIPTOR,
                                           Property.PropertyAttribute.ReadOnly);
            DESCRIPTOR.addResourceProperty("locales",
                                           DeploymentVersionLocalesV12_2_15.DESCRIPTOR,
                                           Property.PropertyAttribute.ReadOnly);
        }

        // Each operation entry carries a name and an href, plus a registered flag from 12.2.17;
        // getPropertyValue fills entries using the same thresholds.
        if ( api.isVersionOrHigher("12.2.16") ) {
            ObjectArrayProperty operationsProperty =
                DESCRIPTOR.addObjectArrayProperty(OPERATIONS,
                                                  "Generic integration operations associated with the deployment version.",
                                                  "operation",
                                                  "An interview operation");
            ObjectProperty operationProperty = operationsProperty.getObjectProperty();
            operationProperty.addBasicProperty(OPERATION_NAME,
                                               Property.Type.STRING,
                                               Property.PropertyAttribute.ReadOnly);
            operationProperty.addBasicProperty(HREF,
                                               Property.Type.STRING,
                                               Property.PropertyAttribute.ReadOnly);
            if ( api.isVersionOrHigher("12.2.17") ) {
                operationProperty.addBasicProperty(OPERATION_REGISTERED,
                                                   Property.Type.BOOLEAN,
                                                   Property.PropertyAttribute.ReadOnly);
            }
        }
        return DESCRIPTOR;
    }

    private final DeploymentsAPI      deployAPI;
    final APIVersion                  apiVersion;
    /**
     * Not final: dispatchPatch replaces deployment with the result of the update and version with
     * a copy re-read from it.
     */
    Deployment                        deployment;
    DeploymentVersion                 version;
    /**
     * Snapshot bytes filled on first sub-resource use by getOrCacheSnapshot and kept for the life
     * of this instance; callers get duplicates, never this buffer itself.
     */
    private ByteBuffer                snapshotCache;
    /**
     * Model extractor parsed from the cached snapshot, shared by the urlParameters and locales
     * sub-resources.
     */
    private RBModelExtractor          rbModelCache;
    /**
     * Operations handed in by the creator, or null, in which case each read of the operations
     * property queries the operation service.
     */
    private final List<Operation>     preloadedOperations;

    /**
     * The resource id is the version number as text, so version must be non-null here; this is the
     * value the descriptor's versionNo id property refers to.
     */
    DeploymentVersionResource(String idPattern,
                              Resource parent,
                              Deployment deployment,
                              DeploymentVersion version,
                              List<Operation> preloadedOperations,
                              DeploymentsAPI deployAPI,
                              APIVersion api) {
        super(idPattern, Integer.toString(version.getDeploymentVersion()), parent);
        this.deployment = deployment;
        this.version = version;
        this.deployAPI = deployAPI;
        this.preloadedOperations = preloadedOperations;
        this.apiVersion = api;
    }

    /**
     * Resolves a child resource in two passes: the first switch picks an audit record for the four
     * known names and attaches it to the request, and the second loads the data and builds the
     * child. Any other name gets no audit and a null return. Each known case marks its audit
     * successful once the child exists. A HubPermissionException also marks the audit failed
     * before it becomes a REST error, while other exceptions become REST errors with the audit
     * left untouched.
     */
    protected Resource getSubResourceInstance(String  subResourceName,
                                              RESTRequest request) {
        final String deploymentName = deployment.getName();
        Audit audit = null;
        switch( subResourceName ) {
            case "snapshot":
                audit = new Audit(String.format("Downloaded version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  String.format("Cannot download version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  AuditObjectType.DEPLOYMENT_VERSION,
                                  AuditOperation.DOWNLOAD);
                break;
            case "rulebase":
                audit = new Audit(String.format("Downloaded compiled project of version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  String.format("Cannot download compiled project of version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  AuditObjectType.RULEBASE,
                                  AuditOperation.DOWNLOAD);
                break;
            case "urlParameters":
                audit = new Audit(String.format("Retrieving seed data parameters for version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  String.format("Cannot get seed data for version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  AuditObjectType.DEPLOYMENT_VERSION_SEED_DATA,
                                  AuditOperation.READ);
                break;
            case "locales":
                audit = new Audit(String.format("Retrieving locales for version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  String.format("Cannot get locales for version %d of deployment '%s'",
                                                version.getDeploymentVersion(),
                                                deploymentName),
                                  AuditObjectType.DEPLOYMENT_VERSION_LOCALES,
                                  AuditOperation.READ);
                break;
        }

        // The audit is attached before the permission context is read, so the request already
        // carries it if obtaining the context fails.
        if ( audit != null ) {
           request.setAudit(audit);
        }

        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        if ( audit != null ) {
            audit.setAuthentication(ctx);
        }

        switch( subResourceName ) {
            case "snapshot":
                try {
                    // The snapshot audit records the snapshot id on success and passes the
                    // exception itself on a permission failure. The other sub-resources record the
                    // compiled project version or the version's id, and call setFailNoPermission
                    // instead.
                    ByteBuffer      snapshot     = getOrCacheSnapshot(ctx);
                    SnapshotMeta    snapshotMeta = version.getSnapshotMeta();
                    DeploymentVersionSnapshotV12_2_6  snapshotResource =
                        new DeploymentVersionSnapshotV12_2_6(subResourceName,
                                                             this,
                                                             snapshot,
                                                             snapshotMeta);
                    if ( audit != null ) {
                        audit.setSuccess(snapshotMeta.getSnapshotId());
                    }
                    return snapshotResource;
                } catch (HubPermissionException ex) {
                    if ( audit != null ) {
                        audit.setFail(ex);
                    }
                    throw request.getRESTException(ex);
                } catch (Exception ex) {
                    throw request.getRESTException(ex);
                }
            case "rulebase":
                try {
                    // The compiled project is fetched from the deployment service on every call
                    // and is not cached on the instance, unlike the snapshot.
                    final DeploymentService deploymentService =
                        ServiceLocator.getInstance().getDeploymentService();
                    RulebaseData rulebaseData =
                        deploymentService.getRulebase(deployment.getName(),
                                                      version.getDeploymentVersion(),
                                                      ctx);
                    final DeploymentVersionRulebaseV12_2_12 rulebaseResource =
                        new DeploymentVersionRulebaseV12_2_12(subResourceName,
                                                              this,
                                                              rulebaseData.getData(),
                                                              version.getSnapshotDate());
                    if ( audit != null ) {
                        audit.setSuccess(rulebaseData.getVersion());
                    }
                    return rulebaseResource;
                } catch (HubPermissionException ex) {
                    if ( audit != null ) {
                        audit.setFailNoPermission();
                    }
                    throw request.getRESTException(ex);
                } catch (Exception ex) {
                    throw request.getRESTException(ex);
                }
            case "urlParameters":
                try {
                    // Builds or reuses the extractor; once the snapshot has been loaded for this
                    // instance, no further service call is made for it.
                    RBModelExtractor extractor = getOrCacheRBModelExtractor(ctx);
                    final DeploymentVersionURLParametersV12_2_15 urlParams =
                        new DeploymentVersionURLParametersV12_2_15(this,
                                                                   extractor,
                                                                   version.getSnapshotDate());
                    if ( audit != null ) {
                        audit.setSuccess(version.getId());
                    }
                    return urlParams;
                } catch (HubPermissionException ex) {
                    if ( audit != null ) {
                        audit.setFailNoPermission();
                    }
                    throw request.getRESTException(ex);
                } catch (Exception ex) {
                    throw request.getRESTException(ex);
                }
            // Locales leaves the switch and is handled by the block below; default returns null
            // without touching any service.
            case "locales":
                break;
            default:
                return null;
        }

        // Same flow as urlParameters, building the locales child from the shared extractor and
        // recording the version's id on success.
        try {
            RBModelExtractor extractor = getOrCacheRBModelExtractor(ctx);
            final DeploymentVersionLocalesV12_2_15 params =
                new DeploymentVersionLocalesV12_2_15(this,
                                                     extractor,
                                                     version.getSnapshotDate());
            if ( audit != null ) {
                audit.setSuccess(version.getId());
            }
            return params;
        } catch (HubPermissionException ex) {
            if ( audit != null ) {
                audit.setFailNoPermission();
            }
            // A permission failure here is reported as a permission error.
            throw request.getRESTException(ex);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    /**
     * Downloads the snapshot through the deployment service on the first call and keeps it in
     * snapshotCache. ctx is passed to the service only on that first call; later calls return from
     * the cache without using it. Each call returns a duplicate, which shares the bytes but has
     * its own position, limit and mark, so a reader consuming one view moves neither the cached
     * buffer nor another reader's view.
     */
    protected ByteBuffer getOrCacheSnapshot(PermissionContext ctx) throws HubPermissionException, HubRuntimeException{
        ByteBuffer       snapshot = snapshotCache;
        if ( snapshot == null ) {
            final DeploymentService deploymentService =
                ServiceLocator.getInstance().getDeploymentService();
            snapshot     = deploymentService.getDeploymentSnapshot(version, ctx);
            snapshotCache = snapshot;
        }

        return snapshot.duplicate();
    }

    /**
     * Parses the snapshot into an RBModelExtractor once per instance, reading from a duplicate so
     * parsing leaves the cached buffer unchanged. If parsing throws IOException, rbModelCache
     * stays null and the next call parses again, while the snapshot itself is already cached.
     */
    protected RBModelExtractor getOrCacheRBModelExtractor(PermissionContext ctx) throws HubPermissionException, HubRuntimeException, IOException {
        RBModelExtractor extractor = rbModelCache;
        if ( extractor == null ) {
            extractor     = RBModelExtractor.fromSnapshotBuffer(getOrCacheSnapshot(ctx));
            rbModelCache  = extractor;
        }
        return extractor;
    }

    /**
     * Always answers with the plain descriptor for this instance's API version from
     * DESCRIPTOR_CACHE.
     */
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /**
     * Maps a property name to its value from the held deployment and version; any name reaching
     * default throws RESTInternalServerException, so a property added to the descriptor and read
     * here needs its own case.
     */
    protected Object getPropertyValue(Property property, RESTRequest request) {
        switch (property.getName()) {
            case "description":
                return version.getDescription();
            case "opaVersion":
                return version.getOpaVersion();
            case "activeVersionFlag":
                // True only when the deployment is activated and this version's number equals the
                // number of the version found by the activated id. For example, if the activated
                // id resolves to version 4, version 4 reports true and version 3 false.
                return deployment.isActivated() && (version.getDeploymentVersion()
                                                        == deployment.getVersionById(deployment.getActivatedVersionId())
                                                           .getDeploymentVersion()) ?
                    true : false;
            case "versionNo":
                return version.getDeploymentVersion();
            case "dataSource":
                {
                    // Returns an empty object rather than null when no data service is used or its
                    // type is null; hideProperty hides the property in those same cases.
                    JSONObject value = new JSONObject();
                    DataServiceType type =
                        version.getDataServiceType();
                    if ( version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE
                         &&
                         type != null
                        ) {
                        value.put("name", version.getDataServiceName());
                        value.put("type", type.toString());
                    }
                    return value;
                }
            case "addedBy":
                return version.getCreatorUserName();
            case "date":
                // Upload time rendered as an ISO date-time in GMT.
                return DateTimeFormatter.formatISOGMT(version.getSnapshotDate());
            case OPERATIONS:
                try {
                    // Without LIST_OPERATIONS permission on the deployment the value is null
                    // rather than an error; permission and runtime failures from the services
                    // become REST errors.
                    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
                    if ( !ServiceLocator.getInstance().getPermissionService()
                             .hasPermissionForTarget(ctx,
                                                     SecuredOperation.LIST_OPERATIONS,
                                                     deployment)) {
                        return null;
                    }

                    // Preloaded operations spare a service lookup when the creator already has
                    // them; null means fetch them now for this version.
                    List<Operation> operations = preloadedOperations;
                    if ( operations == null ) {
                        operations =
                            ServiceLocator.getInstance().getOperationService()
                                .findOperationsForDeploymentVersion(deployment, version, ctx);
                    }
                    // One entry per operation, in list order. With two operations the array has
                    // length 2, each entry holding name and href, and from 12.2.17 also the
                    // registered flag, matching the fields the descriptor declares for that API
                    // version.
                    ObjectValue[] operationsValue = new ObjectValue[operations.size()];
                    for ( int i = 0; i < operations.size(); i++ ) {
                        Operation operation = operations.get(i);
                        ObjectValue operationValue = new ObjectValue();
                        operationValue.addValue(OPERATION_NAME, operation.getName());
                        operationValue.addValue(HREF, request.getHREF(OPERATIONS, operation.getName()));
                        if ( apiVersion.isVersionOrHigher("12.2.17") ) {
                            operationValue.addValue(OPERATION_REGISTERED, operation.isRegistered());
                        }
                        operationsValue[i] = operationValue;
                    }
                    return operationsValue;
                } catch (HubPermissionException | HubRuntimeException ex) {
                    throw request.getRESTException(ex);
                }
            default:
                throw new RESTInternalServerException("Property value logic for '" + property.getName() + "' not defined.");
        }
    }

    /**
     * dataSource is shown only when a data service is used and its type is non-null, and
     * definition is always hidden. operations is hidden when a data service is used with a
     * non-null type whose protocol is not Integration, so it shows when no data service is used,
     * when the type is null or when the protocol is Integration. Every other property is hidden
     * when deployment or version is null.
     */
    protected boolean hideProperty(Property property) {
        switch ( property.getName() ) {
            case "dataSource":
                return version == null || version.getDataServiceUsed() != DeploymentVersion.DATA_SERVICE_USED_TRUE
                    || version.getDataServiceType() == null;
            case DEFINITION:
                return true;
            case OPERATIONS:
                return version != null && version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE
                    && version.getDataServiceType() != null &&
                    version.getDataServiceType().getProtocol() != DataServiceProtocol.Integration;
            default:
                return deployment == null || version == null;
        }
    }

    /**
     * Deletes this version through the deployment service and answers 204 No Content. Checks run
     * in order: a null version gives 404, a version marked deleted gives 410, and the currently
     * active version gives 409, so the active version must be deactivated before it can go. Only a
     * HubPermissionException marks the audit failed; other errors, including the REST exceptions
     * thrown here, pass through getRESTException.
     */
    protected void dispatchDelete(RESTRequest request) {
        final String deploymentName = deployment.getName();
        // The messages start without a version number because version may still be null; they are
        // replaced with numbered messages once the version is known to exist.
        Audit audit =
            new Audit(String.format("Deleted a version of deployment '%s'",
                                    deploymentName),
                      String.format("Cannot delete a version of deployment '%s'",
                                    deploymentName),
                      AuditObjectType.DEPLOYMENT_VERSION,
                      AuditOperation.DELETE);

        request.setAudit(audit);
        try {
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);
            final DeploymentService deploymentService =
                ServiceLocator.getInstance().getDeploymentService();
            if ( version == null ) {
                throw new RESTNotFoundException();
            }
            if ( version.isDeleted() ) {
                throw new RESTGoneException("The version '" + version.getDeploymentVersion() + "' has been deleted.");
            }

            audit.overrideMessages(String.format("Deleted version %d of deployment '%s'",
                                                 version.getDeploymentVersion(),
                                                 deploymentName),
                                   String.format("Cannot delete version %d of deployment '%s'",
                                                 version.getDeploymentVersion(),
                                                 deploymentName));
            audit.setObjectID(version.getId());

            if (deployment.isActivated()) {
                if (version == deployment.getVersionById(deployment.getActivatedVersionId())){
                    throw new RESTConflictException("Activated deployment version cannot be deleted. Deactivate this " +
                                                    "version first.");
                }
            }

            // The permission context is read from the request again for the delete call itself.
            deploymentService.deleteDeploymentVersion(deployment.getIdentity(),
                                                      version.getId(),
                                                      OPAHubRESTServlet.getPermissionContext(request));
            request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
            audit.setSuccess();
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException(ex);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    /**
     * Updates this version through deployAPI, then writes the updated resource as a GET would.
     * Both audits live in one Audits collection: the update audit, then a read audit whose success
     * message is empty, so only a failed read adds a message. A HubPermissionException fails
     * whichever audit is current, a ProjectNotFoundException becomes 404, and anything else goes
     * through getRESTException.
     */
    protected void dispatchPatch(RESTRequest request) {
        final String deploymentName = deployment.getName();
        Audits audits = new Audits();
        request.setAudit(audits);
        try {
            Audit audit =
                audits.add(new Audit(String.format("Updated version %d of deployment '%s'",
                                                   version.getDeploymentVersion(),
                                                   deploymentName),
                                     String.format("Cannot update version %d of deployment '%s'",
                                                   version.getDeploymentVersion(),
                                                   deploymentName),
                                     AuditObjectType.DEPLOYMENT_VERSION,
                                     AuditOperation.UPDATE));
            PermissionContext userInfo = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(userInfo);
            // The returned deployment replaces the field so the GET below sees the state after the
            // update.
            deployment = deployAPI.updateDeploymentVersion(deployment,
                                                           version,
                                                           request,
                                                           audit);

            audit =
            audits.add(new Audit("",
                                 String.format("Cannot read updated version %d of deployment '%s'",
                                              version.getDeploymentVersion(),
                                              deploymentName),
                                  AuditObjectType.DEPLOYMENT_VERSION,
                                  AuditOperation.READ));
            audit.setObjectID(version.getId());
            // Looks the version up by id in the deployment just returned, so this must follow the
            // reassignment of deployment for the response to show the updated version.
            version = deployment.getVersionById(version.getId());

            // The finally puts the Audits collection back on the request after dispatchGet,
            // whatever audit dispatchGet set, so both audits stay with the request even when the
            // GET throws.
            try {
                dispatchGet(request);
            } finally {
                request.setAudit(audits);
            }
        } catch (HubPermissionException ex) {
            audits.current().setFail(ex);
            throw request.getRESTException(ex);
        } catch (ProjectNotFoundException ex) {
            throw new RESTNotFoundException();
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    /**
     * For the activeVersion variant the canonical link is rewritten to the numbered version path;
     * replacing index 1 relies on the second link from super being the canonical one.
     */
    @Override
    protected List<Link> getJsonLinks(RESTRequest request) {
        List<Link> links = super.getJsonLinks(request);
        if (getUriName().equals("activeVersion")) {
            String canonicalUrl = request.getHREF(this, true);
            // update default link response with version-specific URLs
            links.set(1, new Link("canonical",
                    fixCanonicalUrlForActiveVersion(canonicalUrl)));
        }
        return links;
    }



    /**
     * True when the request URL has at most as many parts as this resource's depth.
     */
    private boolean isTargetOrChildOf(RESTRequest request){
        return request.getUrlPartCount() <= depth;
    }

    /**
     * Writes a sub-resource property either as a links-only stub or in full through super;
     * properties that hideProperty hides are skipped unless they are required. Because && binds
     * tighter than ||, the stub is written whenever the property is not in the request's expand
     * list. It is also written when the URL has more parts than this depth and the parent is not a
     * collection. Otherwise super writes the expanded property.
     */
    @Override
    protected void writeResourceProperty(JSONWriter writer, ResourceProperty property, RESTRequest request) {
        if (property.isRequired() || !hideProperty(property)) {
            String propertyName = property.getName();
            if (!isTargetOrChildOf(request)
                    && !(parent instanceof CollectionResource)
                    || !request.hasExpand(propertyName)) {
                writer.key(propertyName);
                writer.object();
                writer.key("links");
                writer.array();

                String canonicalDefault = request.getHREF(this, true);
                String canonicalUrl = (getUriName().equals("activeVersion"))
                        ? fixCanonicalUrlForActiveVersion(canonicalDefault)
                        : canonicalDefault;
                String selfUrl = request.getHREF(this, false);

                // A self link appears only when the requested address differs from the canonical
                // one, such as when the resource is reached as activeVersion; otherwise only
                // canonical is written. Both append the property name, so a canonical address
                // ending in versions/7 gives versions/7/snapshot.
                if (!selfUrl.equals(canonicalUrl)) {
                    writer.object();
                    writer.key("rel").value("self");
                    writer.key("href").value(selfUrl + "/" + propertyName);
                    writer.endObject();
                }
                writer.object();
                writer.key("rel").value("canonical");
                writer.key("href").value(canonicalUrl + "/" + propertyName);
                writer.endObject();
                writer.endArray();
                writer.endObject();
            } else
                super.writeResourceProperty(writer, property, request);
        }
    }

    /**
     * Inserts 'versions/' before the last path segment: 'a/deployments/x/7' becomes
     * 'a/deployments/x/versions/7'. String.split drops trailing empty segments, so a trailing
     * slash does not survive into the result.
     */
    private String fixCanonicalUrlForActiveVersion(String canonicalUrl) {
        String[] urlParts = canonicalUrl.split("/");
        urlParts[urlParts.length-1] = "versions/" + urlParts[urlParts.length-1];
        return StringUtils.join(urlParts, "/");
    }
}
