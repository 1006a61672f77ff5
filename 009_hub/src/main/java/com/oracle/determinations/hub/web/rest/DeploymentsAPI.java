package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.engine.DateTimeFormatter;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.CollectionAccessException;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.exception.UnsupportImageAssetException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMappingInfo;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.JsonDeploymentSetActivation;
import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.Base64Value;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Deployment helpers for REST APIs
 */
public final class DeploymentsAPI
{
    /**
     * The API version decides which service names are accepted and which resource descriptor
     * parses request bodies.
     */
    private APIVersion apiVersion;

    /**
     * Service for updating deployments
     */
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();

    /**
     * Constructor
     *
     * @param apiVersion The REST API version
     */
    DeploymentsAPI(APIVersion apiVersion)
    {
        this.apiVersion = apiVersion;
    }

    /**
     * Retrieves the existing deployment
     *
     * @param identifier The deployment identifier
     * @param request    The REST request
     */
    Deployment getDeployment(String identifier, RESTRequest request) throws HubPermissionException, HubRuntimeException
    {
        // Activation history is loaded only when the request expands "logs".
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        // Fetch the existing deployment
        Deployment d = deploymentService.getDeploymentSummary(identifier, ctx);
        // Fetch the versions
        deploymentService.populateDeploymentVersions(d, ctx);
        //Fetch the activation history if requested
        if (request.hasExpand("logs"))
        {
            deploymentService.populateDeploymentActivationHistory(d, ctx);
        }
        return d;
    }

    /**
     * Fetches the names of all existing deployments
     *
     * @return The set of deployment names
     */
    private Set<String> getExistingDeploymentNames(PermissionContext ctx) throws HubPermissionException, HubRuntimeException
    {
        List<Deployment> deploymentSummaries = deploymentService.getAllDeploymentSummaries(ctx);

        Set<String> existingDeploymentNames = new HashSet<String>();
        for (Deployment d : deploymentSummaries)
        {
            existingDeploymentNames.add(d.getName());
        }
        return existingDeploymentNames;
    }

    /**
     * Applies each patch object in order to the named deployment, then re-reads it and records the
     * changes in the audit. Enforced channels come from the collection names on the deployment
     * passed in. With none, services are not checked against any collection.
     */
    Deployment updateDeployment(Deployment deployment,
                                RESTRequest request, Audit audit) throws HubPermissionException, HubRuntimeException, MaximumActivactionsExceededException
    {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        String deploymentName = deployment.getName();
        String userName = ctx.getUserName();
        // Fetch the details of the deployment
        Deployment d = deploymentService.getDeploymentWithVersions(deploymentName, ctx);
        // A deleted deployment is reported as not found.
        if (d.isDeleted())
        {
            throw new RESTNotFoundException();
        }

        EnumSet<DeploymentChannel> enforcedChannels = null;

        // we only support one collection.
        Set<String> collections = deployment.getCollectionNames();
        if (!collections.isEmpty())
        {
            // we will only have one
            enforcedChannels = deploymentService.getEnforcedChannelsForCollection(collections.iterator().next(), ctx);
        }

        // pick up the JSON objects representing the deployment resource
        for (JSONObject patchJ : (List<JSONObject>) request.getRequestObjects((SingularResourceDescriptor) DeploymentResource.DESCRIPTOR_CACHE.get(apiVersion)))
        {
            boolean hasServices = patchJ.has("services");
            boolean hasCompatibilityMode = patchJ.has("compatibilityMode");
            boolean hasCollections = patchJ.has("collections");

            // were non-name properties specified? if not they need to be
            if (!(hasCompatibilityMode || hasServices || hasCollections))
            {
                // A patch with only a name is rejected; no change is made for a name alone.
                throw new RESTBadRequestException("'services', 'compatibilityMode', or 'collections' need to be specified");
            }

            // Get the collection names for validation
            Set<String> allCollections = getAllCollectionNames();

            // Read the request JSON using the DeploymentData DTO-ish class as intermediate
            DeploymentData deploymentData = new DeploymentData();

            // The stored values are copied in first and the patch is read over them, so a patch
            // without services or collections keeps the deployment's current ones.
            // deploymentDataFromJSON always writes description and compatibility mode, though, so
            // only the has-flags above decide which parts are applied.
            deploymentDataFromDeployment(deploymentData, deployment, request);
            deploymentDataFromJSON(deploymentData, patchJ, allCollections, request, ctx);

            // Services can only be set while a version is active, since activation carries the
            // channel list. Without an active version the request conflicts.
            if (hasServices)
            {
                // see if there is an active version
                Integer dvId = d.getActivatedVersionId();

                // if there is no active version any attempts to set active endpoints is a failure
                if (dvId == null)
                {
                    throw new RESTConflictException("Cannot change services while no version is active. Activate a deployment version before setting services: " +
                            deploymentData.getChannels());
                }

                // If the deployment creation is being controlled via collections, ensure that the deployment channels
                // are enforced
                assertDeploymentChannelsEnforced(deploymentData.getChannels(), enforcedChannels);

                if (deploymentData.isEnabled())   // if any services are to be active
                {
                    // The active version's number is taken from d, and the full version is fetched
                    // again by that number for validation.
                    DeploymentVersion activeVersion = d.getVersionById(dvId);
                    int dvNum = activeVersion.getDeploymentVersion();
                    DeploymentVersion version = deploymentService.getDeploymentVersion(deployment.getIdentity(), dvNum, ctx);

                    // Validation runs before re-activation, so a rejected rulebase leaves the
                    // current activation as it is.
                    JsonDeploymentSetActivation.validateRulebaseForActivation(version, deploymentData.getChannels(), ctx);

                    // Active the version again, just to update/sync previous activation's channel list
                    deploymentService.activateDeployment(deploymentName, dvId, deploymentData.getChannels(), ctx);
                }
                else
                {
                    // deactivate last active version if there is one (note earlier check makes us sure there is)
                    deploymentService.deactivateDeployment(d.getIdentity(), dvId, userName, ctx);
                }
            }
            if (hasCollections)  // If the request carried collection information, it must have at least one
            {
                // Copied into a set, so repeated names count once: ["A", "A"] passes as one
                // collection, while ["A", "B"] is rejected.
                Set<String> collectionNames = new HashSet<String>(deploymentData.collections);

                if (collectionNames.isEmpty())
                {
                    throw new CollectionNotFoundException("Collections not provided, or empty");
                }

                // A deployment can only be associated with a single collection, so more than one
                // collection name is treated as an error
                if (collectionNames.size() > 1)
                {
                    throw new CollectionNotFoundException("Too many collections provided: " + collectionNames.size());
                }

                // Associate the deployment with the provided list of collections.
                deploymentService.setCollectionsForDeployment(d.getIdentity(), collectionNames, ctx);
            }

            if (hasCompatibilityMode)
            {
                String compatibilityMode = deploymentData.compatibilityMode;
                // A null mode skips the check and is passed to fromString as is.
                if (compatibilityMode != null)
                {
                    // validate parameter (this will simplify code if it is ever enhanced to
                    // realize a more sophisticated enum)
                    boolean compatOk = false;
                    for (CompatibilityType type : CompatibilityType.values())
                    {
                        if (type.toString().equals(compatibilityMode))
                        {
                            compatOk = true;
                            break;
                        }
                    }
                    if (!compatOk)
                    {
                        throw new RESTBadRequestException(
                                request.localize(new LocalizableMessage("Compatibility mode '{0}' is not an expected mode",
                                        compatibilityMode)));
                    }
                }
                deploymentService.setDeploymentCompatibilityMode(d.getName(),
                        CompatibilityType.fromString(deploymentData.compatibilityMode), ctx);
            }
        }

        // Re-read after all patches, so the audit compares the state before the first patch with
        // the state after the last. If no deployment comes back, no change or success is recorded.
        Deployment updatedDeployment = deploymentService.getDeploymentWithVersions(deploymentName, ctx);
        if (updatedDeployment != null)
        {
            updateAudit(audit, d, updatedDeployment, request);
            audit.setSuccess(d.getIdentity());
        }
        return updatedDeployment;
    }

    /**
     * Records each field's old and new value. Service URLs depend only on the name and the active
     * channels, so they are recomputed only when one of those changed.
     */
    private void updateAudit(Audit audit, Deployment oldDeployment,
                             Deployment updatedDeployment, RESTRequest request)
    {
        if (oldDeployment != null && updatedDeployment != null)
        {
            // Record basic information any this point, if available.
            // (1) Name
            audit.recordChange("name", oldDeployment.getName(), updatedDeployment.getName());
            // (2) Description
            audit.recordChange("description", oldDeployment.getDescription(), updatedDeployment.getDescription());
            // (3) Compatibility mode
            audit.recordChange("compatibilityMode",
                    AuditDetailUtil.normalizeCompatibilityType(oldDeployment.getCompatibilityMode()),
                    AuditDetailUtil.normalizeCompatibilityType(updatedDeployment.getCompatibilityMode()));
            // (4) Services
            audit.recordChange("services",
                    oldDeployment.getActiveChannels(),
                    updatedDeployment.getActiveChannels());
            // (5) Collection names
            audit.recordChange("collections",
                    oldDeployment.getCollectionNames(),
                    updatedDeployment.getCollectionNames());

            // Object-specific information - this could be rollup of property update (services)
            // E.g., ("serviceURLs")
            if (audit.hasRecordedDetailChanged("services") || audit.hasRecordedDetailChanged("name")) {
                audit.recordChange("serviceURLs",
                        channelsToURLs(updatedDeployment.getName(), oldDeployment.getActiveChannels(), request),
                        channelsToURLs(updatedDeployment.getName(), updatedDeployment.getActiveChannels(), request));
            }
        }
    }

    /**
     * Only the interview, interview service and embedjs channels have URLs; other channels add
     * nothing. Without an HTTP request or channels the map is empty.
     */
    private Map<String, String> channelsToURLs(String deploymentName, Collection<DeploymentChannel> channels,
                                               RESTRequest request) {

        HttpServletRequest httpRequest = request.getHttpRequest();
        // A sorted map, so the URL maps are compared and recorded in a fixed key order.
        Map<String, String> channelURLs = new TreeMap<String, String>();
        if (httpRequest != null && channels != null && channels.size() > 0)  {
            for (DeploymentChannel channel : channels) {
                if (channel == DeploymentChannel.INTERVIEW) {
                    channelURLs.put("interview", WebUtil.getInterviewUrl(httpRequest, deploymentName));
                }
                if (channel == DeploymentChannel.INTERVIEW_SERVICE) {
                    channelURLs.put("webservice", WebUtil.getWebServiceUrl(httpRequest, deploymentName));
                }
                if (channel == DeploymentChannel.EMBEDJS) {
                    channelURLs.put("embedjs", WebUtil.getEmbedJSUrl(httpRequest, deploymentName));
                }
            }
        }
        return channelURLs;
    }


    protected void createDeployment(String deploymentName, DeploymentData deploymentData,
                                    RESTRequest request,
                                    Map<String, EnumSet<DeploymentChannel>> enforcedChannelCache,
                                    Audits audits)
            throws HubPermissionException, HubRuntimeException, MaximumActivactionsExceededException
    {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        try
        {
            // Create audit entry that will capture creation of a deployment with increments of collection addition
            Audit audit = audits.add(new Audit(
                    String.format("Created deployment '%s'", deploymentName),
                    String.format("Cannot create deployment '%s'", deploymentName),
                    AuditObjectType.DEPLOYMENT,
                    AuditOperation.CREATE));

            // Check if a deployment withe the same name already exists
            Deployment existingDeployment = deploymentService.findDeploymentSummary(deploymentName, ctx);
            // If it does, throw an exception.
            if (existingDeployment != null)
            {
                // IllegalArgumentException is not among the catch clauses below, so it leaves this
                // method unchanged.
                throw new IllegalArgumentException("Deployment " + deploymentName + " already exists");
            }

            Collection<String> collectionNames = deploymentData.collections;
            EnumSet<DeploymentChannel> enforcedChannels = null;

            // make sure we have a collection.
            if (!collectionNames.isEmpty())
            {
                // we will only have one
                String collectionName = collectionNames.iterator().next();
                // The cache is shared by all deployments of one request, so each collection is
                // looked up once.
                enforcedChannels = getOrCacheEnforcedChannels(collectionName, enforcedChannelCache, ctx);
            }

            // Set a flag if deployment creation tracked
            boolean deploymentCreationAudited = false;

            // Create the versions of the deployment
            if (deploymentData.versions != null && deploymentData.versions.size() > 0) {
                // For each version of the deployment
                for (DeploymentVersionData versionData : deploymentData.versions)
                {
                    if (versionData.activeVersion)
                    {
                        // Each version flagged active checks for room for one more active
                        // deployment before anything is created.
                        deploymentService.validateMaxActiveDeployments(1);
                    }
                    // make sure we have a collection.
                    if (collectionNames ==null   || collectionNames.isEmpty())
                    {
                        // The collection rules apply only when versions are given: each version
                        // needs exactly one collection.
                        throw new CollectionNotFoundException("Collections not provided, or empty");
                    }

                    // A deployment can only be associated with a single collection, so more than one
                    // collection name is treated as an error
                    if (collectionNames.size() > 1)
                    {
                        throw new CollectionNotFoundException("Too many collections provided: " + collectionNames.size());
                    }

                    DeploymentVersion snapshot = deploymentService.createDeploymentVersion(
                            deploymentName,
                            deploymentData.deploymentDescription,
                            versionData.opaVersion,
                            versionData.description,
                            collectionNames,
                            versionData.snapshotData,
                            versionData.dataSourceType,
                            versionData.dataSourceId, ctx);

                    // From here on the service's collection names are used, both for later
                    // versions and for the collections returned in deploymentData.
                    collectionNames = snapshot.getCollectionNames();

                    versionData.date = snapshot.getSnapshotDate();
                    versionData.versionNo = snapshot.getDeploymentVersion();

                    // The deployment-level entry is filled and marked successful only once, after
                    // the first version is created. Later versions add only their own entries.
                    if (!deploymentCreationAudited) {
                        // Since upto this point, only deployment creation is attempted. Thus, if it fails, any of the following errors reported should be related to deployment creation
                        audit.addDetail("name", deploymentData.deploymentName);
                        audit.addDetail("description", deploymentData.deploymentDescription);
                        audit.addDetail("compatibilityMode", deploymentData.compatibilityMode);
                        if (deploymentData.enableChannels!=null && deploymentData.enableChannels.size() >0 ) {
                            audit.addDetail("services", deploymentData.enableChannels); }

                        // The collection names are sorted so that the recorded order is predictable
                        List<String> collectionsList = new ArrayList<String>(deploymentData.collections);
                        Collections.sort(collectionsList);
                        audit.addDetail("collections", collectionsList);
                        if (deploymentData.channelURLs!=null && deploymentData.channelURLs.size() >0 ) {
                            audit.addDetail("serviceURLs", deploymentData.channelURLs); }
                        // Refer to the deployment by its ID
                        audit.setSuccess(Audit.getDeploymentID(deploymentName));

                        deploymentCreationAudited = true;
                    }
                  
                    // Start building audit for current version, while the previous audit entries are set and saved
                    audit = audits.add(new Audit(
                            String.format("Created version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                            String.format("Cannot create version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                            AuditObjectType.DEPLOYMENT_VERSION,
                            AuditOperation.CREATE ));
                    
                    // Add audit details and ID
                    audit.addDetail("description", versionData.description);
                    audit.addDetail("activeVersionFlag", versionData.activeVersion);
                    audit.addDetail("addedBy", versionData.addedBy);
                    audit.addDetail("date", DateTimeFormatter.formatISOGMT(versionData.date));
                    audit.addDetail("opaVersion", versionData.opaVersion);
                    audit.addDetail("versionNo", versionData.versionNo);
                    // Specify the objectID since deployment version was successfully created
                    audit.setSuccess(snapshot.getId());
                    
                    if (versionData.activeVersion)
                    {
                        // Start building audit for current version, while the previous audit entries are set and saved
                        audit = audits.add(new Audit(
                                "",
                                String.format("Cannot activate created version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                                AuditObjectType.DEPLOYMENT_VERSION,
                                AuditOperation.UPDATE ));
                        // Specify the objectID of the created version that is activated now
                        audit.setObjectID(snapshot.getId());
                        
                        // A version flagged active but with no services enabled is not activated.
                        // The channel URLs are still set for the response.
                        if (deploymentData.isEnabled())   // if any services are to be active
                        {
                            EnumSet<DeploymentChannel> deploymentChannels = deploymentData.getChannels();

                            // Make sure the rulebase is activatable; the snapshot serves as the rulebase here
                            JsonDeploymentSetActivation.validateRulebaseForActivation(snapshot, deploymentData.getChannels(), ctx);

                            // If the deployment creation is being controlled via collections, ensure that the deployment channels
                            // are enforced
                            assertDeploymentChannelsEnforced(deploymentChannels, enforcedChannels);

                            // now activate it.
                            deploymentService.activateDeployment(deploymentName, snapshot.getId(), deploymentChannels, ctx);
                        }

                        // set the channel URLs for the success response
                        channelURLsFromDeploymentData(deploymentData, request.getHttpRequest());
                    }

                    // Dropped once the version is stored, so the snapshot bytes are not held for
                    // the rest of the request.
                    versionData.snapshotData = null; // free up the memory that we don't need
                }
            }
            // Deployment versions are created, now moving on to deployment
            // Start building audit for deployment, while the previous audit entries are set and saved
            audit = audits.add(new Audit(
                    "",
                    String.format("Cannot update compatibility mode of deployment '%s'", deploymentName),
                    AuditObjectType.DEPLOYMENT,
                    AuditOperation.UPDATE));
// Specify the objectID since deployment was successfully created
            audit.setObjectID(Audit.getDeploymentID(deploymentName));

            // A missing mode means LATEST, and LATEST makes no service call; only other modes are
            // stored explicitly.
            CompatibilityType ct = (deploymentData.compatibilityMode == null) ? CompatibilityType.LATEST :
                    CompatibilityType.fromString(deploymentData.compatibilityMode);
            if (ct != CompatibilityType.LATEST) {
                deploymentService.setDeploymentCompatibilityMode(deploymentName, ct, ctx);
            }
            // set the fully populated set of collections in the data object so we can return it
            deploymentData.collections = collectionNames;
        }
        catch (VirusDetectedException virus)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: virus '{0}' detected", virus.getVirusName())));
        }
        catch (UnsupportImageAssetException unsupImg)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: Image assets must be svg, png, jpg, or gif")));
        }
        catch (MaximumActivactionsExceededException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: too many activations")));
        }
        catch (CollectionAccessException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error creating project version: collection access to data service")));
        }
        catch (CollectionNotFoundException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: no collections specified")));
        }
        catch (HubRuntimeException e)
        {
            // A HubRuntimeException reaching this clause becomes a 403 with the channel message,
            // whichever step raised it.
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("Error getting default channels for collection: {0}",
                    OPAHubRESTServlet.localizeExceptionMessage(request, e))));
        }
        catch (HubPermissionException e)
        {
            // Mark the current audit entry as failed
            audits.current().setFail(e);
            // Only permission failures mark the current audit entry failed here.
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("Error getting default channels for collection: {0}",
                    OPAHubRESTServlet.localizeExceptionMessage(request, e))));
        }
        catch (JSONException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error getting JSON from request: {0}",
                    OPAHubRESTServlet.localizeExceptionMessage(request, e))));
        }
    }

    Deployment updateDeploymentVersion(
            Deployment deployment,
            DeploymentVersion version,
            RESTRequest request,
            Audit audit)

            throws HubRuntimeException, HubPermissionException, MaximumActivactionsExceededException
    {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        String identifier =  ctx.getUserName();
        // Ensure that the version is valid and not deleted
        if (version.isDeleted())
        {
            throw new RESTGoneException("The version '" + version.getDeploymentVersion() + "' has been deleted.");
        }

        // Current deployment channels and whether override is allowed
        EnumSet<DeploymentChannel> defaultChannels = EnumSet.noneOf(DeploymentChannel.class);
        boolean allowChannelOverride = true;
        // Get collection list associated with deployment
        Set<String> collections = deployment.getCollectionNames();
        // If associated collection exists
        if (!collections.isEmpty())
        {
            // Grab first collection name
            // NOTE: Each deployment can have only one collection associated with it.
            String collectionName = collections.iterator().next();
            // Get deployment the default channels from this collection
            defaultChannels = deploymentService.getDeploymentChannelsForCollection(collectionName, ctx);
            // Fetch if the channel override is allowed
            allowChannelOverride = deploymentService.allowChannelOverrides(collectionName, ctx);
        }

        // pick up the JSON objects representing the deployment version resource
        for (JSONObject patchJ : (List<JSONObject>) request.getRequestObjects((SingularResourceDescriptor) DeploymentVersionResource.DESCRIPTOR_CACHE.get(apiVersion)))
        {
            // Since 'activeVersionFlag' is the only field that can be updated for  a deployment version, if that is specified only, it is processed
            if (patchJ.has("activeVersionFlag"))
            {
                // Read the request JSON using the DeploymentVersionData intermediate class
                DeploymentVersionData deploymentVersionData = new DeploymentVersionData();
                // Populate deployment data from deployment and populate versionData. This does the bulk of the work.
                deploymentDataFromVersion(deploymentVersionData, version, deployment);

                // Fetch the value from the patch JSON
                boolean activeVersion =  patchJ.optBoolean("activeVersionFlag");
                // identify is the CURRENT VERSION IS ACTIVE DEPLOYMENT
                boolean currentlyActive = Integer.valueOf(version.getId()).equals(deployment.getActivatedVersionId());
                // A change is made only when the requested flag differs from the version's current
                // state. currentlyActive compares the version id with the nullable activated id
                // through Integer.equals, so a deployment with no active version reads as not
                // active instead of failing on unboxing.
                if (activeVersion != currentlyActive)
                {
                    // If deployment is to be set the active deploymentm, need to do some specific things.
                    //  a. Capture activeVersionFlag and  set the active channels
                    //  b. reset the activeVersionFlag which is by default false.
                    // handling 'activeVersionFlag' since it is the only property of DeploymentVersionData object here that can be updated.
                    boolean active = true;
                    deploymentVersionData.activeVersion = activeVersion;

                    // Without overrides, the collection's defaults are the only channels allowed.
                    // If there are none and the deployment is already active, the version is
                    // deactivated instead, because no channel set can be chosen; otherwise it is
                    // activated with the defaults, even an empty set. With overrides, the
                    // deployment keeps its current channels and falls back to the defaults only
                    // when it has none.
                    if (deploymentVersionData.activeVersion)
                    {
                        // Check if DEFAULT CHANNELS are NOT ALLOWED to be overridden for the collection
                        // and were missing on the  deployment.
                        if (!allowChannelOverride)
                        {
                            // There is no way to identify what channels to set.
                            if (defaultChannels.isEmpty()  && deployment.isActivated())
                            {
                                // If not this is an error condition, so, we will
                                // simply deactivate a deploymnent  that has a version
                                deploymentService.deactivateDeployment(deployment.getIdentity(), version.getId(), identifier, ctx);
                                // Recorded as inactive in the audit even though activation was
                                // asked for.
                                active = false;
                            }
                            else
                            {
                                // Set it to active with default set empty or not
                                deploymentService.activateDeployment(deployment.getName(), version.getId(), defaultChannels, ctx);
                            }
                        }
                        else
                        {
                            // The override is allowed, if active chnnels on the deploymnent are NOT set
                            // then set it to default channel
                            if (deployment.getActiveChannels().isEmpty() )
                            {
                                deploymentService.activateDeployment(deployment.getName(), version.getId(), defaultChannels, ctx);


                            }
                            else
                            {
                                // If active channels on the deployment are set, keep them
                                deploymentService.activateDeployment(deployment.getName(), version.getId(), deployment.getActiveChannels(), ctx);
                            }
                        }

                    }
                    else
                    {
                        // Deactivate the deployment
                        deploymentService.deactivateDeployment(deployment.getIdentity(), version.getId(), identifier, ctx);
                        active = false;
                    }

                    // record the audit
                    audit.recordChange("activeVersionFlag", currentlyActive, active);
                }
                else
                {
                    //if the  active version status is already set, and update is requested again to set the same status
                    // we allow the update only when all of these hold:
                    //   a. The current version is set as active version
                    //   b. The override is not allowed.
                    //   c. Default channels (from collection) are set and are not the same as active channels on the deployment.
                    if (activeVersion && !allowChannelOverride
                            && !defaultChannels.isEmpty() && !defaultChannels.equals(deployment.getActiveChannels()))
                    {
                        deploymentService.activateDeployment(deployment.getName(), version.getId(), defaultChannels, ctx);
                        audit.recordChange("activeVersionFlag", currentlyActive, true);

                    }
                }
                // Marked successful for every patch carrying the flag, including ones that changed
                // nothing.
                audit.setSuccess(version.getId());
            }
        }
        // re-read the deployment with the new version
        return deploymentService.getDeploymentWithVersions(deployment.getName(), ctx);
    }

    /**
     * Validates and creates snapshots for the given deployment
     *
     * @param deployment        The deployment
     * @param newVersions       The new versions to create
     * @param request  The REST request
     * @param audits The audits track list, for change that need auditing, if request succeeds
     * @return The deployment re-read with its versions
     */


    Deployment createVersion(Deployment deployment, List<DeploymentVersionData> newVersions, RESTRequest request,  Audits audits)
            throws HubPermissionException, HubRuntimeException, MaximumActivactionsExceededException
    {
        String deploymentName = deployment.getName();
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        // Current deployment channels and whether override is allowed
        EnumSet<DeploymentChannel> defaultChannels = EnumSet.noneOf(DeploymentChannel.class);
        boolean allowChannelOverride = true;
        // Get collection list associated with deployment
        Set<String> collections = deployment.getCollectionNames();
        // If associated collection exists
        if (!collections.isEmpty())
        {
            // Grab first collection name
            // NOTE: Each deployment can have only one collection associated with it.
            String collectionName = collections.iterator().next();
            // Get deployment the default channels from this collection
            defaultChannels = deploymentService.getDeploymentChannelsForCollection(collectionName, ctx);
            // Fetch if the channel override is allowed
            allowChannelOverride = deploymentService.allowChannelOverrides(collectionName, ctx) ;
        }

        // Versions are created one at a time in request order. A failure stops the loop and leaves
        // the earlier versions created.
        for (DeploymentVersionData version : newVersions)
        {
            createDeploymentVersion(deployment, version, defaultChannels, allowChannelOverride,request, ctx, audits);
        }
        // Uses the deployment as it was before the new versions. When no channels can be chosen
        // (no overrides, no defaults), the previously active version is deactivated, in line with
        // updateDeploymentVersion. This runs only when at least one version was added.
        if (!newVersions.isEmpty() && !allowChannelOverride && defaultChannels.isEmpty() && deployment.isActivated()) {
            Audit audit = audits.add(new Audit(
                    "",
                    String.format("Cannot deactivate a version of deployment '%s'", deploymentName),
                    AuditObjectType.DEPLOYMENT_VERSION,
                    AuditOperation.UPDATE));

            String identifier = ctx.getUserName();
            // Specify the objectID since deployment version that is attempted to update
            audit.setObjectID(deployment.getActivatedVersionId());
            deploymentService.deactivateDeployment(deployment.getIdentity(), deployment.getActivatedVersionId(), identifier, ctx);
        }
        // audit entry for re-reading the deployment and its versions
        audits.add(new Audit(
                "",
                String.format("Cannot read summary and versions of deployment '%s'", deploymentName),
                AuditObjectType.DEPLOYMENT,
                AuditOperation.READ));

        // re-read the deployment because created version is there, and we want to pick up status changes for that version
        deployment = deploymentService.getDeploymentSummary(deployment.getName(), ctx);
        // Re-read so the returned versions show the activations made above.
        deploymentService.populateDeploymentVersions(deployment, ctx);
        return deployment;
    }


    private DeploymentVersionData createDeploymentVersion(
            Deployment deployment, DeploymentVersionData versionData,
            EnumSet<DeploymentChannel> defaultChannels, boolean allowChannelOverride,
            RESTRequest request, PermissionContext ctx, Audits audits)
    {
        try
        {

            String deploymentName = deployment.getName();
            // Create new audit entry for each newly created version
            Audit audit = audits.add(new Audit(
                    String.format("Created a version of deployment '%s'", deploymentName),
                    String.format("Cannot create a version of deployment '%s'", deploymentName),
                    AuditObjectType.DEPLOYMENT_VERSION,
                    AuditOperation.CREATE ));

            Collection<String> collectionNames = deployment.getCollectionNames();

            // Validate max deployment limit only if we are creating an active deployment version!
            // NOTE: One single version can make deployment active and thus causing the count of active one to increase by one.
            if (versionData.activeVersion && !deployment.isActivated())
            {
                // Checked only when this version would make an inactive deployment active.
                // Replacing the active version of an already active deployment does not add to the
                // count.
                deploymentService.validateMaxActiveDeployments(1);
            }

            // The version takes the deployment's description and collections, not values from the
            // request.
            DeploymentVersion snapshot = deploymentService.createDeploymentVersion(
                    deployment.getName(),
                    deployment.getDescription(),
                    versionData.opaVersion,
                    versionData.description,
                    collectionNames,
                    versionData.snapshotData,
                    versionData.dataSourceType,
                    versionData.dataSourceId, ctx);
            // Now that the version number is known, put it in the audit messages
            audit.overrideMessages(
                    String.format("Created version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                    String.format("Cannot create version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName));
            
            versionData.date = snapshot.getSnapshotDate();
            versionData.versionNo = snapshot.getDeploymentVersion();
            
            // Add audit details and ID
            audit.addDetail("description", snapshot.getDescription());
            audit.addDetail("activeVersionFlag", versionData.activeVersion);
            audit.addDetail("addedBy", versionData.addedBy);
            audit.addDetail("date", DateTimeFormatter.formatISOGMT(versionData.date));
            audit.addDetail("opaVersion", versionData.opaVersion);
            audit.addDetail("versionNo", versionData.versionNo);
            // Specify the objectID since deployment version was successfully created
            audit.setSuccess(snapshot.getId());
            
            // now update our deployment object to reflect the newly activated
            // if they asked to create an active version
            if (versionData.activeVersion)
            {
                // Start building audit for current version, while the previous audit entries are set and saved
                audit = audits.add(new Audit(
                        "",
                        String.format("Cannot activate version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                        AuditObjectType.DEPLOYMENT_VERSION,
                        AuditOperation.CREATE));
                // Specify the objectID since deployment creation was successfully attempted
                audit.setObjectID(snapshot.getId());

                // Based on what exist on deployment and default, make the following set take place
                if (!allowChannelOverride)
                {
                    // If default is empty, and override is not allowed, obviously there is NO way to find active channels.
                    // And in that case, this newly addeed version will NOT be set to active, while the update will continue.
                    if (!defaultChannels.isEmpty())
                    {
                        // With no defaults and no overrides the version is created but left
                        // inactive; createVersion deals with the previously active version
                        // afterwards.
                        deploymentService.activateDeployment(deployment.getName(), snapshot.getId(), defaultChannels, ctx);
                    }
                }
                else
                {
                    // Override is allowed, thus  if active chnnels on the deploymnent are NOT set
                    // then set it to default channel
                    if (deployment.getActiveChannels().isEmpty() )
                    {
                        deploymentService.activateDeployment(deployment.getName(), snapshot.getId(), defaultChannels, ctx);
                    }
                    else
                    {
                        // If active channels on the deployment are set, then make the active set with the same
                        deploymentService.activateDeployment(deployment.getName(), snapshot.getId(), deployment.getActiveChannels(), ctx);
                    }
                }
            }
            // Free up the memory that we don't need
            versionData.snapshotData = null;
            return versionData;
        }
        catch (VirusDetectedException virus)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: virus '{0}' detected", virus.getVirusName())));
        }
        catch (MaximumActivactionsExceededException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: too many activations")));
        }
        catch (CollectionAccessException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error creating project version: collection access to data service")));
        }
        catch (CollectionNotFoundException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error deploying project version: no collections specified")));
        }
        catch (HubPermissionException e)
        {
            // Mark the current audit entry as failed
            audits.current().setFail(e);
            // Only permission failures mark the current audit entry failed.
            throw request.getRESTException(e);
        }
        catch (Exception e)
        {
            // Any other failure is turned into a REST error by the request, without marking the
            // audit entry failed.
            throw request.getRESTException(e);
        }
    }

    /**
     * Creates an array of new deployment versions from the deployment JSON
     *
     * @param collectionSet The set of existing collections for validation
     * @param request  The REST request
     * @return An array of deployment versions
     */
    List<DeploymentVersionData> createDeploymentVersionsFromRequest(Set<String> collectionSet, RESTRequest request, PermissionContext ctx)
    {
        // All version objects are parsed and checked before any is created, so one bad object
        // rejects the whole request. Every name in collectionSet must have access to a mapped data
        // source.
        List<DeploymentVersionData> versions = new ArrayList<DeploymentVersionData>();

        try
        {
            List<JSONObject> versionObjects = request.getRequestObjects((SingularResourceDescriptor) DeploymentVersionResource.DESCRIPTOR_CACHE.get(apiVersion));

            for (JSONObject versionObject : versionObjects)
            {
                DeploymentVersionData versionData = new DeploymentVersionData();
                deploymentVersionDataFromJSON(versionData, versionObject, request, ctx);
                extractSnapshotInformation(request, collectionSet, versionData);
                versions.add(versionData);
            }

            return versions;
        }
        catch (JSONException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error getting JSON from request: {0}", OPAHubRESTServlet.localizeExceptionMessage(request, e))));
        }
    }

    /**
     * Equality is exact. With enforced {INTERVIEW, EMBEDJS}, both {INTERVIEW} and {INTERVIEW,
     * EMBEDJS, MOBILE} are refused. A null enforced set means no rule applies and any channels
     * pass.
     */
    private void assertDeploymentChannelsEnforced(EnumSet<DeploymentChannel> deploymentChannels,
                                                  EnumSet<DeploymentChannel> enforcedChannels)
    {
        // If there is a set of enforced channels for the specified collection....
        if (enforcedChannels != null)
        {
            // ...specifying different deployment channels in an attempt to create or update the deployment is not allowed.
            if (!enforcedChannels.equals(deploymentChannels))
            {
                // Build the error message string showing what deployment channels are actually enforced.
                StringBuilder channels = new StringBuilder("[");
                for (DeploymentChannel c : enforcedChannels)
                {
                    // Anything past the opening bracket means a name is already written, so a
                    // separator goes first.
                    if (channels.length() > 1)
                    {
                        channels.append(", ");
                    }
                    // The web service channels are reported with the service names used by the REST API
                    // from 12.2.12 on (webserviceAssess and webserviceInterview)
                    if (c == DeploymentChannel.INTERVIEW_SERVICE)
                    {
                        channels.append("webserviceInterview");
                    }
                    else if (c == DeploymentChannel.ASSESS_SERVICES)
                    {
                        channels.append("webserviceAssess");
                    }
                    else
                    {
                        // Any other channel is reported by its own name
                        channels.append(c.toString());
                    }
                }
                channels.append(']');
                throw new RESTConflictException("Deployment channels are enforced, but the specified channels do not match enforced list: " + channels);
            }
        }
    }
   
    /**
     * Copies the stored deployment's values as the base for a patch. The compatibility mode must
     * be set, since toString is called on it.
     */
    private static void deploymentDataFromDeployment(DeploymentData data, Deployment deployment, RESTRequest request)
    {
        data.deploymentName = deployment.getName();
        data.deploymentDescription = deployment.getDescription();
        data.compatibilityMode = deployment.getCompatibilityMode().toString();
        data.enableChannels = deployment.getActiveChannels();
        data.collections = deployment.getCollectionNames();
        channelURLsFromDeploymentData(data, request.getHttpRequest());
    }

    private static void channelURLsFromDeploymentData(DeploymentData data, HttpServletRequest request)
    {
        // Without an HTTP request, channelURLs is left as it was. Both web service channels share
        // one URL, stored under "webservice".
        if (request != null)
        {
            Map<String, String> urls = new HashMap<>();
            if (data.enableInterview())
            {
                urls.put("interview", WebUtil.getInterviewUrl(request, data.deploymentName));
            }
            if (data.enableAssessServices() || data.enableInterviewService())
            {
                urls.put("webservice", WebUtil.getWebServiceUrl(request, data.deploymentName));
            }
            if (data.enableEmbedJS())
            {
                urls.put("javaScriptSessions", WebUtil.getEmbedJSUrl(request, data.deploymentName));
            }

            data.channelURLs = urls;
        }
    }



    /**
     * Rebuilds the version data from the stored version for the response. No active version on the
     * deployment reads as activeVersion false.
     */
    private static void deploymentDataFromVersion(DeploymentVersionData data, DeploymentVersion version, Deployment deployment)
    {
        data.description = version.getDescription();
        // 'activeVersonFlag' is allowed to be set for any creation or update
        // It can only be set/updated in that manner. -- i.e. no other field on DeploymentVersion object can be updated
        data.activeVersion = Integer.valueOf(version.getId()).equals(deployment.getActivatedVersionId());
        data.opaVersion = version.getOpaVersion();
        // versionNo field is populated to remain consistent with the deployment encoding we use.  It is NOT going be
        // used in version methods -- we only use the id.
        data.versionNo = version.getDeploymentVersion();

        // addedBy and date are captured so they can be returned in the response; they are not updated.
        data.addedBy = version.getCreatorUserName();
        data.date = version.getSnapshotDate();
    }

    /**
     * Get collection names
     *
     * @return the Set of all collection names.
     */
    static Set<String> getAllCollectionNames()
            throws HubRuntimeException
    {
        // Collections are listed with the internal system context, not the caller's. A permission
        // failure there becomes a HubRuntimeException.
        try
        {
            HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
            List<HubCollection> allCollections = collectionService.getAllCollections(false,
                    PermissionContext.getInternalSystemPermissionContext());
            Set<String> collectionSet = new HashSet<String>(allCollections.size());
            for (HubCollection c : allCollections)
            {
                collectionSet.add(c.getName());
            }
            return collectionSet;
        }
        catch (HubPermissionException e)
        {
            throw new HubRuntimeException("Error getting all collections", e);
        }
    }

    /**
     * Creates the deployments from the deployment JSON
     *
     * @param collectionSet The set of existing collections for validation
     * @param request  The REST request
     * @return The deployments, keyed by deployment name
     */
    Map<String, DeploymentData> createDeploymentsFromRequest(Set<String> collectionSet, RESTRequest request)
            throws RESTBadRequestException, HubPermissionException, HubRuntimeException
    {
        // Keeps deployments in request order.
        Map<String, DeploymentData> deployments = new LinkedHashMap<>();
        // pick up the JSON objects representing the deployment resource
        List<JSONObject> deploymentObjects = request.getRequestObjects((SingularResourceDescriptor) DeploymentResource.DESCRIPTOR_CACHE.get(apiVersion));

        // a cache of the collection to deployment channels associated with a collection
        Map<String, EnumSet<DeploymentChannel>> defaultChannelCache = new HashMap<String, EnumSet<DeploymentChannel>>();

        // get the permission context
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        for (int i = 0; i < deploymentObjects.size(); ++i)
        {
            // Read the request JSON using the DeploymentData intermediate class
            // read the deployment data from JSON
            DeploymentData deployment = new DeploymentData();
            deploymentDataFromJSON(deployment, deploymentObjects.get(i), collectionSet, request, ctx);

            // if the request didn't have channel properties get the default for the collection
            if (deployment.enableChannels == null)
            {
                // Only a missing services property falls back to the collection's defaults. A
                // deployment without collections asks with a null name.
                String collectionName = null;

                // associate a deployment only with one collection. i.e. pick first index from collection, if exists.
                if (deployment.collections!=null &&  !deployment.collections.isEmpty()) {
                    collectionName = deployment.collections.iterator().next();
                }

                // Get the collection's channel (defaults incorporated in there)
                deployment.enableChannels = getOrCacheDefaultChannels(collectionName, defaultChannelCache, ctx);
            }
            // Duplicate names within the request are rejected before existing names are checked.
            if (deployments.containsKey(deployment.deploymentName))
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Duplicate Deployment with DeploymentName '{0}' in request.", deployment.deploymentName)));
            }
            deployments.put(deployment.deploymentName, deployment);
        }

        // Fetch existing deployment names
        Set<String> existingDeploymentNames = getExistingDeploymentNames(ctx);
        List<String> alreadyExistingDeploymentNames = new ArrayList<String>();

        for (String deploymentName : deployments.keySet())
        {
            if (existingDeploymentNames.contains(deploymentName))
            {
                alreadyExistingDeploymentNames.add(deploymentName);
            }
        }

        // All clashes are reported together: with "a" and "b" both existing, the message lists
        // "a,b".
        if (!alreadyExistingDeploymentNames.isEmpty())
        {
            throw new RESTConflictException(request.localize(new LocalizableMessage("Deployment(s) '{0}' already exist", StringUtils.join(alreadyExistingDeploymentNames,","))));
        }

        return deployments;
    }

    /**
     * Reads the deployment values for a newly added deployment
     *
     * @param deploymentData The data object into which the fields are to be populated
     * @param deploymentJ    The JSON serialization of the deployment.
     * @param collectionSet  The set of collections names for validation
     * @param request  The REST request
     */
    private void deploymentDataFromJSON(
            DeploymentData deploymentData, JSONObject deploymentJ,
            Set<String> collectionSet, RESTRequest request,  PermissionContext ctx)
            throws RESTBadRequestException
    {
        // Read Deployment Name from JSON.
        String deploymentName = deploymentJ.optString("name", "");
        // An empty name is skipped and leaves deploymentName as it was, which keeps the stored
        // name when updating.
        int len = deploymentName == null ? 0 : deploymentName.length();
        if (len > 0)
        {
            // Ensuring first and last characters are not spaces
            if (deploymentName.trim().length() != len)
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("DeploymentName '{0}' cannot contain leading or trailing spaces", deploymentName)));
            }
            // Ensuring Deployment does NOT contain any consecutive spaces
            int consecutiveSpaces = 0;
            try
            {
                WebUtil.checkTextForXSS(deploymentName);
            }
            catch (HubRuntimeException e)
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("DeploymentName '{0}' contained illegal characters", deploymentName)));
            }
            // Whitespace runs and forbidden characters are checked per character, and the length
            // check comes after, so a long name with a bad character reports the character. "My
            // App" fails for its double space while "My App" passes. Character.isWhitespace also
            // counts tabs and line breaks.
            for (int i = 0; i < len; ++i)
            {
                char c = deploymentName.charAt(i);
                if (Character.isWhitespace(c))
                {
                    consecutiveSpaces += 1;
                    if (consecutiveSpaces > 1)
                    {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("DeploymentName '{0}' cannot contain consecutive whitespace", deploymentName)));
                    }
                }
                else
                {
                    consecutiveSpaces = 0;
                }

                // Disallowing few special characters
                // Disallowing the following characters \/:*?"<>|;%
                final String invalidDirectoryCharacters = "\\/:*?\"<>|;%";

                int invalid = invalidDirectoryCharacters.indexOf(c);
                if (invalid >= 0)
                {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("DeploymentName '{0}' cannot contain any of the following characters: {1}", deploymentName, invalidDirectoryCharacters)));
                }
            }

            // Ensuring length is within specification range
            // Allowing upto 127 characters max
            if (len > 127)
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("DeploymentName '{0}' cannot be longer than {1} characters", deploymentName, 127)));
            }
            deploymentData.deploymentName = deploymentName;
        }

        // Description? -- tolerate nulls for update case
        String description = deploymentJ.optString("description");
        try
        {
            WebUtil.checkTextForXSS(description);
        }
        catch (HubRuntimeException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Description contained illegal characters")));
        }
        // At most 255 characters; a null description passes.
        if (description != null && description.length() > 255)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Description cannot be longer than {0} characters", 255)));
        }
        deploymentData.deploymentDescription = description;

        // read compatibility mode save it to be used to updated compatibility level for 
        // deployment it is enable channel..
        String compatibilityMode = deploymentJ.optString("compatibilityMode", "latest");

        // The value must match a CompatibilityType's toString exactly, case included. An absent
        // property is read as "latest".
        if (compatibilityMode != null)
        {
            // validate parameter (this will simplify code if it is ever enhanced to
            // realize a more sophisticated enum)
            boolean compatOk = false;
            for (CompatibilityType type : CompatibilityType.values())
            {
                if (type.toString().equals(compatibilityMode))
                {
                    compatOk = true;
                    break;
                }
            }
            if (!compatOk)
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Compatibility mode '{0}' is not an expected mode", compatibilityMode)));
            }
        }
        deploymentData.compatibilityMode = compatibilityMode;


        // Read the the deployment channels
        JSONArray servicesJ = deploymentJ.optJSONArray("services");
        // A missing services array leaves enableChannels untouched, while an empty array gives an
        // empty set. createDeploymentsFromRequest applies collection defaults only in the first
        // case. Repeated names collapse in the EnumSet.
        if (servicesJ != null)
        {
            EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
            for (int i = 0; i < servicesJ.length(); ++i)
            {
                String serviceName = servicesJ.getString(i);
                boolean isValid = true;
                // Which service names are accepted depends on the API version (12.2.12 split the web service)
                switch (serviceName)
                {
                    case "interview":
                        channels.add(DeploymentChannel.INTERVIEW);
                        break;
                    case "webservice":
                        // Before 12.2.12 "webservice" turns on both web service channels. From
                        // 12.2.12 it is rejected and the two are named separately as
                        // webserviceAssess and webserviceInterview, and chatservice becomes
                        // available.
                        if (apiVersion.isVersionOrHigher("12.2.12"))
                        {
                            // the combined web service name is not accepted from 12.2.12 on
                            isValid = false;
                            break;
                        }
                        channels.add(DeploymentChannel.ASSESS_SERVICES);
                        channels.add(DeploymentChannel.INTERVIEW_SERVICE);
                        break;
                    case "webserviceAssess":
                        if (!apiVersion.isVersionOrHigher("12.2.12"))
                        {
                            isValid = false;
                            break;
                        }
                        channels.add(DeploymentChannel.ASSESS_SERVICES);
                        break;
                    case "webserviceInterview":
                        if (!apiVersion.isVersionOrHigher("12.2.12"))
                        {
                            isValid = false;
                            break;
                        }
                        channels.add(DeploymentChannel.INTERVIEW_SERVICE);
                        break;
                    case "chatservice":
                        if (!apiVersion.isVersionOrHigher("12.2.12"))
                        {
                            isValid = false;
                            break;
                        }
                        channels.add(DeploymentChannel.CHATSERVICE);
                        break;
                    case "mobile":
                        channels.add(DeploymentChannel.MOBILE);
                        break;
                    case "embedjs":
                        channels.add(DeploymentChannel.EMBEDJS);
                        break;
                    default:
                        isValid = false;
                        break;
                }
                if (!isValid)
                {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Service '{0}' is not an expected service", serviceName)));
                }
            }
            deploymentData.enableChannels = channels;
        }

        // collections??
        JSONArray collectionsJ = deploymentJ.optJSONArray("collections");
        // Collections are read before versions on purpose: extractSnapshotInformation below checks
        // data source access against deploymentData.collections, so the request's own collections
        // must already be in place.
        if (collectionsJ != null)
        {
            // Names are kept as listed, repeats included. createDeployment therefore counts ["A",
            // "A"] as two collections and rejects them, while updateDeployment counts them as one.
            Collection<String> collections = new ArrayList<String>(collectionsJ.length());
            for (int i = 0; i < collectionsJ.length(); ++i)
            {
                String collName = collectionsJ.getString(i);
                // Verify that the collection we are attempting to assign deployment to exists.
                if (!collectionSet.contains(collName))
                {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not exist", collName)));
                }
                collections.add(collName);
            }
            deploymentData.collections = collections;
        }

        // Any versions?
        JSONObject versionsResource = deploymentJ.optJSONObject("versions");
        // If there is a resource for deployment versions, with items in it.
        if (versionsResource != null)
        {
            JSONArray deploymentVersionsJ = versionsResource.optJSONArray("items");
            if (deploymentVersionsJ != null)
            {
                ArrayList<DeploymentVersionData> dvData =  new ArrayList<DeploymentVersionData>(deploymentVersionsJ.length());
                // Each item is cast to JSONObject, so any other item type fails.
                for (Object o : deploymentVersionsJ)
                {
                    JSONObject versionJ = (JSONObject) o;
                    // Read the request JSON using the DeploymentVersionData intermediate class
                    DeploymentVersionData versionData = new DeploymentVersionData();
                    // Populate deployment version data from the JSON
                    deploymentVersionDataFromJSON(versionData, versionJ, request, ctx);
                    // Extract the snapshot information
                    extractSnapshotInformation(request, deploymentData.collections, versionData);
                    dvData.add(versionData);
                }
                deploymentData.versions = dvData;
            }
        }
    }

    /**
     * Reads the deployment version from the specified JSON value
     *
     * @param versionData       The DeploymentVersionData that is the destination object to be populated
     * @param deploymentVersionJ The JSON object to read
     * @param request The REST request
     */
    private static void deploymentVersionDataFromJSON(
            DeploymentVersionData versionData, JSONObject deploymentVersionJ , RESTRequest request, PermissionContext ctx)

    {
        // Get current user name
        String userName = ctx.getUserName();
        // Get description?
        String description = deploymentVersionJ.optString("description");
        int len = description == null ? 0 : description.length();
        try
        {
            WebUtil.checkTextForXSS(description);
        }
        catch (HubRuntimeException e)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Description contained illegal characters")));
        }
        if (len > 255)
        {
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Description cannot be longer than {0} characters", 255)));
        }
        versionData.description = description;

        // Active version?
        versionData.activeVersion = deploymentVersionJ.optBoolean("activeVersionFlag");
        // Initialize addedBY and date, because they will NOT be set on creation.
        // These values are captured here for they will be returned in response.
        versionData.addedBy = userName;
        // versionNo and date stay null until the version is created, and are filled from the
        // stored snapshot then.
        versionData.versionNo = null;
        versionData.date = null;
        
        // a definition is the simple deployment format
        JSONObject deploymentDefinitionJ = deploymentVersionJ.optJSONObject("definition");
        // a snapshot is a properly BASE64Value formatted snapshot
        JSONObject deploymentSnapshotJ = deploymentVersionJ.optJSONObject("snapshot");

        // Check if the request body carried definition for module. If does, the details it carries about module
        // are used  to build snapshot data out of it.
        if (deploymentDefinitionJ != null)
        {
            // When both "definition" and "snapshot" are given, the definition wins and the
            // uploaded snapshot is ignored.
            versionData.snapshotData = ByteBuffer.wrap(buildSnapshotFromDefinition(deploymentDefinitionJ));
        }
        // Otherwise use a snapshot uploaded as a Base64 value, if any
        else if (deploymentSnapshotJ != null)
        {
            // we got a real snapshot
            deploymentSnapshotDataFromJSON(versionData, deploymentSnapshotJ);
        }
    }

    private static void deploymentSnapshotDataFromJSON(DeploymentVersionData versionData,
                                                       JSONObject deploymentSnapshotJ)
    {

        String key = "base64";
        Object snapshotJ =  deploymentSnapshotJ.opt(key);
        // Only a Base64Value under "base64" is taken. Any other value leaves snapshotData as it
        // was, and extractSnapshotInformation skips its checks when that is null.
        if (snapshotJ instanceof Base64Value)
        {
            Base64Value value = (Base64Value) snapshotJ;
            versionData.snapshotData = value.getBase64Value();
        }
    }

    /**
     * Builds a snapshot from a deployment definition
     *
     * @param moduleDef The deployment definition values
     * @return A buffer containing the snapshot
     */
    private static byte[] buildSnapshotFromDefinition(JSONObject moduleDef)
    {
        try
        {
            // Compile project definition into a policy model associated with created rulebase.
            RulebaseCompiler cmp = RulebaseCompiler.create();
            RulebaseCompiler.Result result = cmp.buildRulebase(moduleDef.toString());
            if (result.rulebase == null)
            {
                // Only the first compile error is reported back.
                String errMsg = result.errors.get(0).message;
                throw new RESTBadRequestException("Error in deployment definition: " + errMsg);
            }

            // Create zip file based on result of rulebase building
            ByteArrayOutputStream memStream = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(memStream);

            // Input Model
            zip.putNextEntry(new ZipEntry("project/input.json"));
            zip.write(moduleDef.getJSONObject("inputModel").toString().getBytes("UTF-8"));

            // Rules
            JSONObject rules = moduleDef.getJSONObject("rules");
            for (String docName : rules.keySet())
            {
                Object ruleDoc = rules.get(docName);
                // Text rules are stored as .rtxt and JSON-array rules as .rdoc. A rule value of
                // any other type fails the cast to JSONArray.
                if (ruleDoc instanceof String)  // rule text
                {
                    String textDoc = (String) ruleDoc;
                    zip.putNextEntry(new ZipEntry("project/" + docName + ".rtxt"));
                    zip.write(textDoc.getBytes("UTF-8"));
                }
                else
                {
                    JSONArray richDoc = (JSONArray) ruleDoc;
                    zip.putNextEntry(new ZipEntry("project/" + docName + ".rdoc"));
                    zip.write(richDoc.toString().getBytes("UTF-8"));
                }
            }
            // rulebase
            zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
            // The compiled rulebase is nested as its own zip inside the snapshot.
            zip.write(result.rulebase);

            // The zip must be closed before the bytes are taken, since closing finishes the last
            // entry and writes the central directory; otherwise the snapshot would be an
            // incomplete archive.
            zip.close();
            return memStream.toByteArray();
        }
        catch (IOException ex)
        {

            throw new RuntimeException("Failed to create deployment zip");
        }
    }

    /**
     * Extracts the snapshot information from the snapshot data
     *
     * @param request The current REST request
     * @param collectionNames The collections that must have access to the mapped data source
     * @param versionData The deployment version data
     */
    private static void extractSnapshotInformation(RESTRequest request, Collection<String> collectionNames, DeploymentVersionData versionData)
    {
        // If deployment verrion data carries data attached to deployment version vie either definition or snapshot
        if (versionData.snapshotData != null)
        {
            // Fills opaVersion, dataSourceName, dataSourceType and dataSourceId from the
            // snapshot's compiled policy model, replacing anything the client sent.
            try
            {
                // Take the snapshot in byte buffer -wrap the data property of version data
                SnapshotView snapshotView = new SnapshotView(versionData.snapshotData);
                // if the snapshot data points to failed compilation then it cannot be used....
                ByteBuffer rulebaseData = snapshotView.getCompiledRulebaseBuffer();
                // Version and data source details below all come from the compiled policy model,
                // so a snapshot without one is refused up front.
                if (rulebaseData == null)
                {
                    throw new RESTBadRequestException("The uploaded snapshot is not valid as it did not contain compiled policy model data.");
                }
                // ExpandedRulebase extracts the version immediately, so just construct the rulebase and go....
                FilesContainerWithZip container = new FilesContainerWithZip(rulebaseData);
                ExpandedRulebase rulebaseView = new ExpandedRulebase(container);

                String productVersion = rulebaseView.getProductVersion();
                if (productVersion != null && productVersion.length() > 8)
                {
                    // remove the build version (e.g. 17.10.1.43.10 => 17.10.1.43)
                    int idx = productVersion.lastIndexOf('.');
                    if (idx > 0)
                    {
                        productVersion = productVersion.substring(0, idx);
                    }
                }
                versionData.opaVersion = productVersion;

                // Extract any mapped data source mapped from the rulebase data
                SnapshotMappingInfo info = SnapshotMappingInfo.findRulebaseMappings(rulebaseData);
                // With no mapping info, the data source name and type are cleared and no lookup
                // runs.
                String dataSourceName = info == null ? null : info.getDataSourceName();
                versionData.dataSourceName = dataSourceName;
                versionData.dataSourceType = info == null ? null : info.getMappingType();
                // regardless of what the client said, figure out the mappingType and associated dataSourceId if any
                if (dataSourceName != null)
                {
                    // check that if the collections we were going to map the snapshot data to have access
                    // to this datasource or not

                    try
                    {
                        DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
                        DataService ds;
                        if ("RightNow".equals(versionData.dataSourceType))
                        {
                            // a RightNow data service is looked up by type rather than by the data source
                            // name compiled into the policy model
                            ds = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
                        }
                        else
                        {
                            ds = dataServiceService._getByName(dataSourceName);
                        }
                        // If no data service matches, nothing fails here: the mapping type from
                        // the policy model stays, no id is set and no collection access is
                        // checked.
                        if (ds != null)
                        {
                            // we found the target of the mapping....
                            versionData.dataSourceType = ds.getType().toString();
                            versionData.dataSourceId   = ds.getId();

                            Set<String> dataServiceCollections = ds.getCollectionNames();

                            // This ensures that all the collection provided in request can actually see the data source.
                            // If this is false, then we should throw an error.
                            
                            if (collectionNames != null)
                            {
                                // Verify that the collection names used to assign deployment can actually access the data service
                                //  deployment is attempting to use
                                for (String name : collectionNames)
                                {

                                    // Every collection the version is assigned to must appear in
                                    // the data service's collection list, and one missing name
                                    // rejects the request. A null collection list skips this
                                    // check.
                                    if (!dataServiceCollections.contains(name))
                             {
                                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not have access to the data source '{1}'.", name, dataSourceName)));
                            }
                        }
                    }
                        }
                    }
                    catch (HubRuntimeException e)
                    {
                        // Any lookup failure is reported as the data service not being found.
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Cannot find the data service '{0}'.", dataSourceName)));
                    }
                }

            }
            catch (IOException e)
            {
                throw new RESTBadRequestException(request.localize(new LocalizableMessage("Cannot open policy model to find the data service.")));
            }
        }
    }

    private EnumSet<DeploymentChannel> getOrCacheDefaultChannels(String collectionName,
                                                                 Map<String, EnumSet<DeploymentChannel>> cache, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException
    {
        EnumSet<DeploymentChannel> channels;
        // containsKey is used rather than a null check on get, so a null result from the service
        // is cached too and a null collection name is a valid key. A deployment with no collection
        // still costs only one lookup per request.
        if (cache.containsKey(collectionName))
        {
            channels = cache.get(collectionName);
        }
        else
        {
            channels = deploymentService.getDeploymentChannelsForCollection(collectionName, ctx);
            cache.put(collectionName, channels);
        }
        return channels;
    }

    private EnumSet<DeploymentChannel> getOrCacheEnforcedChannels(String collectionName, Map<String, EnumSet<DeploymentChannel>> cache, PermissionContext ctx) throws HubPermissionException, HubRuntimeException
    {
        EnumSet<DeploymentChannel> channels;
        // Same caching rule as for default channels; a cached null means no enforcement for that
        // collection. This cache must hold only enforced sets, because sharing it with the
        // default-channel cache would make defaults look enforced.
        if (cache.containsKey(collectionName))
        {
            channels = cache.get(collectionName);
        }
        else
        {
            channels = deploymentService.getEnforcedChannelsForCollection(collectionName, ctx);
            cache.put(collectionName, channels);
        }
        return channels;
    }
}
