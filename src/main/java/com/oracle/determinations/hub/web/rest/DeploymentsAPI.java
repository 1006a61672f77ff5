package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.compile.CompileError;
import com.oracle.determinations.compile.CompileResult;
import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.CollectionAccessException;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.DeploymentUnsupportedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.exception.UnsupportImageAssetException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.integration.DeploymentVersionOperationSet;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceProtocol;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SnapshotMappingInfo;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.ModuleDAO;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Package-private constructor and instance methods tie each instance to one API version, which
 * selects request descriptors, channel parsing and some error wording; the static helpers need no
 * instance.
 */
final public class DeploymentsAPI
{
  /**
   * Looked up once per instance; the static validateRulebaseForActivation fetches its own
   * DeploymentService from ServiceLocator instead of using this field.
   */
  private final DeploymentService         deploymentService;
  private final OperationService          operationService;
  /**
   * Filled by the static block at the end of the class as an unmodifiable set holding
   * GENERIC_PROVIDER and INTEGRATION_CLOUD; both request parsing and version patching reject any
   * other data source type.
   */
  private static final Set<DataServiceType>   settableDataSources;

  /**
   * Used to pick the resource descriptor from DESCRIPTOR_CACHE when reading request objects, to
   * parse service names, and to choose between 'collections' and 'workspace' in one error message.
   */
  private APIVersion                      apiVersion;
  
  /**
   * Both services come from the ServiceLocator singleton, so its instance must be available before
   * this class is constructed.
   */
  DeploymentsAPI (APIVersion apiVersion) {
    deploymentService = ServiceLocator.getInstance ().getDeploymentService ();
    operationService = ServiceLocator.getInstance ().getOperationService();
    this.apiVersion = apiVersion;
  }

  /**
   * Get a specific deployment summary.
   * 
   * @throws HubPermissionException
   * @throws HubRuntimeException
   */
  Deployment getDeployment (String identifier, RESTRequest request)
    throws HubPermissionException, HubRuntimeException
  {
    // Every service call in this class runs under the permission context taken from the request,
    // so visibility and rights follow the calling user except where the system context is used
    // explicitly.
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext (request);

    // The summary is returned exactly as the service gives it; this method adds no deleted-state
    // or null check of its own.
    Deployment d = deploymentService.getDeploymentSummary (identifier, ctx);
    return d;
  }

  /**
   * Get a set containing names of all existing deployments
   * 
   * @param ctx Permission context
   * @return Set containing names of all existing deployments
   */
  private Set<String> getExistingDeploymentNames (PermissionContext ctx)
    throws HubPermissionException, HubRuntimeException
  {
    // Used by createDeploymentsFromRequest to find requested names that clash with deployments
    // that already exist.
    final List<Deployment> deploymentSummaries = deploymentService
        .getAllDeploymentSummaries (ctx);
    
    // Names are compared as exact strings in a HashSet, so two names that differ only in letter
    // case count as different here.
    final Set<String> existingDeploymentNames = new HashSet<> (); 
    
    for (final Deployment d : deploymentSummaries) {
      existingDeploymentNames.add (d.getName ());
    }
    
    return existingDeploymentNames;
  }

  /**
   * Update a deployment.
   * 
   * @param deployment
   * @param request
   * @throws HubPermissionException
   * @throws HubRuntimeException
   * @throws MaximumActivactionsExceededException
   */
  Deployment updateDeployment (
    Deployment deployment, RESTRequest request, Audits audits
  )
    throws HubPermissionException, HubRuntimeException,
    MaximumActivactionsExceededException
  {
    // The deployment-level audit is whatever is current on entry; the version audits added later
    // in this method do not change this reference, and it receives the field-by-field change
    // records at the end.
    Audit deploymentAudit = audits.current ();
    
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext (request);

    String deploymentName = deployment.getName ();
    String userName = ctx.getUserName ();

    // Loaded with its versions so getVersion and getVersionById can resolve version numbers and
    // ids; this object keeps the pre-patch state and is the old side of the audit diff.
    Deployment d = deploymentService.getDeploymentWithVersions(
       deploymentName, ctx
      );
      
    // A deleted deployment is answered as not found rather than being patched.
    if (d.isDeleted ()) {
      throw new RESTNotFoundException ();
    }
    
    // The stored deployment is not reloaded between request objects, so every patch object is
    // applied against the state read before the loop.
    for (JSONObject patchJ : request.getRequestObjects(DeploymentResource.DESCRIPTOR_CACHE.get(apiVersion))) {
      // Determine what is being updated in the patch
      boolean hasServices       = patchJ.has ("services");
      // The 'workspace' key counts as a collections change as well as 'collections', so either key
      // sets the workspace.
      boolean hasCompatibilityMode = patchJ.has ("compatibilityMode");
      boolean hasCollections     = patchJ.has ("collections") || patchJ.has("workspace");

      // A patch must touch at least one of the three areas; the message names 'collections' for
      // API 12.2.17 or higher and 'workspace' for earlier versions.
      if (!hasCompatibilityMode && !hasServices && !hasCollections) {
        if (apiVersion.isVersionOrHigher("12.2.17")) {
          throw new RESTBadRequestException (
            "'services', 'compatibilityMode', or 'collections' need to be specified");
        }
        else {
          throw new RESTBadRequestException (
              "'services', 'compatibilityMode', or 'workspace' need to be specified");          
        }
      }

      // Collection names are read under the internal system context, so the existence check covers
      // every collection, not only those the caller can see.
      Set <String> allCollections = getAllCollectionNames();
      DeploymentData deploymentData = new DeploymentData ();
      // Starts from the values of the deployment argument, so fields the patch leaves out keep
      // those values once the JSON is laid over them.
      deploymentDataFromDeployment(deploymentData, deployment, request);
    
      // Name, services and collections are overwritten only when present in the patch, while
      // description and compatibility mode are reassigned on every call; the latter is only acted
      // on when the patch has compatibilityMode.
      deploymentDataFromJSON(deploymentData, patchJ, allCollections, request, ctx);
      
      // Copying into a HashSet drops repeats, so ["a","a"] counts as one workspace and passes,
      // while ["a","b"] is rejected as too many.
      final Set <String> collectionNames = new HashSet <String> (
          deploymentData.collections);
      
      if (collectionNames.isEmpty()) {
        throw new CollectionNotFoundException ("Workspace not provided, or empty");
      }
      if (collectionNames.size() > 1) {
        throw new CollectionNotFoundException ("Too many workspaces provided: " + collectionNames.size());
      }

      // Only the one remaining collection is asked for enforced channels;
      // assertDeploymentChannelsEnforced treats a null result as no enforcement.
      EnumSet<DeploymentChannel> enforcedChannels = null;
      if (!deploymentData.collections.isEmpty()) {
        enforcedChannels = deploymentService.getEnforcedChannelsForCollection(deploymentData.collections.iterator().next(), ctx);          
      }

      Integer activeVersionNo = null;
      // Changing the active version requires services in the same patch, and they must leave the
      // deployment enabled; for example {"activeVersionNo":3} alone is a conflict.
      if (patchJ.has("activeVersionNo")) {
        activeVersionNo = patchJ.getInt ("activeVersionNo");
        
        if (!hasServices || !deploymentData.isEnabled()) {
          throw new RESTConflictException ("Must include services when changing active version");              
        }   
      }

      // The workspace is replaced before any activation work, so a later failure in this loop
      // leaves the new workspace in place.
      if (hasCollections) {
        deploymentService.setCollectionsForDeployment (d.getIdentity (), collectionNames, ctx);
      }

      if (hasServices) {
        Integer dvId;
        // The version to act on is the requested number if given, otherwise the currently
        // activated version; an unknown number is a 400 naming both version and deployment.
        if (activeVersionNo != null) {
          DeploymentVersion dv = d.getVersion (activeVersionNo);
          if (dv == null) {
            throw new RESTBadRequestException (
              request.localize (
                new LocalizableMessage ("Version '{0}' of deployment '{1}' does not exist", 
                  activeVersionNo, d.getName()
                 )
               )
              );
          }
          dvId = dv.getId();
        }
        else {
          dvId = d.getActivatedVersionId ();
        }
        
        // A null id means no version is active and none was named, which is handled by the else
        // branch below.
        if (dvId != null) {
          Integer versionID = dvId;
          // The version number, not the id, is what the audit messages and the later version
          // lookup use.
          int dvNum = d.getVersionById (versionID).getDeploymentVersion ();
          
          // Activation path: the enforcement check, rulebase validation and activation run in that
          // order, and the audit reaches setSuccess only if none of them throws.
          if (deploymentData.isEnabled ()) {
            Audit deploymentVersionAudit =
              audits.add (
                new Audit (
                  String.format (
                    "Activated deployment '%s' version %d.", deploymentName, dvNum
                   ),
                  String.format (
                    "Cannot activate deployment '%s' version %d", deploymentName,
                    dvNum
                   ),
                  AuditObjectType.DEPLOYMENT_VERSION,
                  AuditOperation.UPDATE
                 )
               );
            deploymentVersionAudit.setObjectID (dvId);

            // Enforced channels must equal the requested set exactly; a subset or superset of the
            // enforced list is rejected.
            assertDeploymentChannelsEnforced (
              deploymentData.getChannels(), enforcedChannels
             );
            // The version is re-read by number through the deployment argument's identity so its
            // snapshot can be checked before anything is activated.
            DeploymentVersion version =
              deploymentService.getDeploymentVersion (
                deployment.getIdentity (), dvNum, ctx
               );
            // Validation comes before activateDeployment so an interview-service rulebase with
            // unsupported upload settings is never activated.
            validateRulebaseForActivation (
              version, deploymentData.getChannels(), ctx
             );
            deploymentService.activateDeployment (
              deploymentName, versionID, deploymentData.getChannels(), ctx
            );
            deploymentVersionAudit.setSuccess ();
          }
          else {
            // Services that leave the deployment disabled deactivate the chosen version, recorded
            // as its own UPDATE audit with the user name passed to the service.
            Audit deploymentVersionAudit =
              audits.add (
                new Audit (
                  String.format (
                    "Deactivated deployment '%s' version %d.", deploymentName,
                    dvNum
                   ),
                  String.format (
                    "Cannot deactivate deployment '%s' version %d", deploymentName,
                    dvNum
                   ),
                  AuditObjectType.DEPLOYMENT_VERSION,
                  AuditOperation.UPDATE
                 )
               );
            deploymentVersionAudit.setObjectID (dvId);
            
            deploymentService.deactivateDeployment (
              d.getIdentity (), dvId, userName, ctx
            );
            deploymentVersionAudit.setSuccess ();
          }
        }
        else if (deploymentData.isEnabled () ) {
          throw new RESTConflictException (
            "Cannot change services while no version is active. Activate a deployment version before setting services: " +
            deploymentData.getChannels()
          );
        }
      }

      if (hasCompatibilityMode) {
        String compatibilityMode = deploymentData.compatibilityMode;
        
        // The mode must match a CompatibilityType's toString exactly, so letter case matters; a
        // null mode skips the check and goes straight to fromString.
        if (compatibilityMode != null) {
          boolean compatOk = false;
          for (CompatibilityType type : CompatibilityType.values()) {
            if (type.toString ().equals (compatibilityMode)) {
              compatOk = true;
              break;
            }
          }
    
          if (!compatOk) {
            throw new RESTBadRequestException (
                request.localize (
              new LocalizableMessage (
                "Compatibility mode '{0}' is not an expected mode", compatibilityMode
               )
             )
           );
          }
        }
        // The mode is applied under the stored deployment's name, not the name in the request
        // object.
        deploymentService.setDeploymentCompatibilityMode (
          d.getName(),
          CompatibilityType.fromString (deploymentData.compatibilityMode), ctx
        );
      }
    }
    
    // Reloaded after all patches, both as the response body and as the new side of the audit
    // comparison.
    Deployment updatedDeployment =
      deploymentService.getDeploymentWithVersions (deploymentName, ctx);

    // When the reload finds nothing, no change records are written and the deployment audit is not
    // marked successful.
    if (updatedDeployment != null) {
      updateAudit(deploymentAudit, d, updatedDeployment, request);
      deploymentAudit.setSuccess (d.getIdentity());
    }
    
    return updatedDeployment;
  }

  /**
   * Add the change records for an updateDeployment
   * @param audit
   * @param oldDeployment
   * @param updatedDeployment
   * @param request
   */
  private void updateAudit (Audit audit, Deployment oldDeployment,
                            Deployment updatedDeployment, RESTRequest request)
  {

    // Each recordChange pairs the old and new value of one field; compatibility modes are
    // normalized first so both sides are compared in the same form.
    if (oldDeployment != null && updatedDeployment != null) {
      audit.recordChange ("name", oldDeployment.getName (),
                          updatedDeployment.getName ());
      audit.recordChange ("description", oldDeployment.getDescription (),
                          updatedDeployment.getDescription ());
      audit.recordChange (
        "compatibilityMode",
        AuditDetailUtil.normalizeCompatibilityType (
          oldDeployment.getCompatibilityMode ()
         ),
        AuditDetailUtil.normalizeCompatibilityType (
          updatedDeployment.getCompatibilityMode ()
         )
       );
      audit.recordChange ("services", oldDeployment.getActiveChannels (),
                          updatedDeployment.getActiveChannels ());
      audit.recordChange ("collections", oldDeployment.getCollectionNames (),
                      updatedDeployment.getCollectionNames ());
 
      // Service URLs are only recorded when the services or the name changed, since they are
      // derived from those two values.
      if (audit.hasRecordedDetailChanged ("services")
          || audit.hasRecordedDetailChanged ("name")) {

        // Both sides are built with the updated name, so the old entry shows the old channels
        // under the new name.
        audit.recordChange (
          "serviceURLs",
          channelsToURLs(updatedDeployment.getName(), oldDeployment.getActiveChannels (), request),
          channelsToURLs(updatedDeployment.getName(), updatedDeployment.getActiveChannels (), request));
      }
    }
  }

  /**
   * Creates a map of deployment channels to URLs (e.g. website URL, interview
   * URL). This method assumes that the user has permissions for the URLs for
   * each of the given channels.
   * 
   * @param deploymentName
   *          the name of the deployment
   * @param channels
   *          the set of deployment channels
   * @param request
   *          the REST request for the current user
   * @return a map of deployment channels to URLs
   */
  private Map<String, String> channelsToURLs (
    String deploymentName, Collection<DeploymentChannel> channels,
    RESTRequest request)
  {
    // A TreeMap keeps the keys sorted, giving a stable order in the audit; the map stays empty
    // when there is no HTTP request or no channels.
    HttpServletRequest httpRequest = request.getHttpRequest ();
    Map<String, String> channelURLs = new TreeMap<String, String> ();

    if (httpRequest != null && channels != null && channels.size () > 0) {
      // Only INTERVIEW, INTERVIEW_SERVICE and EMBEDJS produce entries, under the keys interview,
      // webservice and embedjs; any other channel adds nothing.
      for (DeploymentChannel channel : channels) {
        // NOTE: We assume here the user has permission to get the URL for each
        // channel
        if (channel == DeploymentChannel.INTERVIEW) {
          channelURLs.put (
            "interview", WebUtil.getInterviewUrl (httpRequest, deploymentName)
           );
        }
        if (channel == DeploymentChannel.INTERVIEW_SERVICE) {
          channelURLs.put (
            "webservice",
            WebUtil.getWebServiceUrl (httpRequest, deploymentName)
           );
        }
        if (channel == DeploymentChannel.EMBEDJS) {
             channelURLs.put ( "embedjs",
               WebUtil.getEmbedJSUrl (httpRequest, deploymentName));
        }
      }
    }

    return channelURLs;
  }

  /**
   * @param deploymentName
   * @param deploymentData
   * @param request
   * @throws RESTConflictException
   * @throws RESTBadRequestException
   * @throws RESTForbiddenException
   * @throws MaximumActivactionsExceededException
   */
  protected void createDeployment (
    String deploymentName, DeploymentData deploymentData, RESTRequest request,
    Map <String, EnumSet <DeploymentChannel>> enforcedChannelCache,
    Audits audits
  )
    throws HubPermissionException, HubRuntimeException,
    MaximumActivactionsExceededException
  {
    // Creates one deployment and each of its versions in request order, auditing the deployment
    // once and each version separately, then applies a non-default compatibility mode; service
    // exceptions become localized REST errors in the catch blocks.
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext (request);

    try {
      // The deployment-level audit is added first; the audit variable is then reused for each
      // later version and activation audit.
      Audit audit = audits.add(
              new Audit (
                String.format ("Created deployment '%s'", deploymentName),
                String.format ("Cannot create deployment '%s'", deploymentName),
                AuditObjectType.DEPLOYMENT,
                AuditOperation.CREATE
              ));


      // A name that already exists stops creation with IllegalArgumentException, which none of the
      // catch blocks below handles, so it leaves this method unchanged.
      Deployment existingDeployment =
          deploymentService.findDeploymentSummary (deploymentName, ctx);
        if (existingDeployment != null) {
          throw new IllegalArgumentException (
            "Deployment " + deploymentName + " already exists");
        }
      Collection <String> collectionNames = deploymentData.collections;

      // Enforced channels are looked up for the first collection through the caller's cache, so a
      // batch of deployments in one collection asks the service only once.
      EnumSet<DeploymentChannel> enforcedChannels = null;
      if (!collectionNames.isEmpty()) {
        final String collectionName = collectionNames.iterator ().next ();
        enforcedChannels =
          getOrCacheEnforcedChannels (
            collectionName, enforcedChannelCache, ctx
           );        
      }
      
      // Ensures the deployment's own details are written into the first audit only once, when the
      // first version has been created.
      boolean deploymentCreationAudited = false;
      if (deploymentData.versions != null &&
          deploymentData.versions.size() > 0) { 
        for (final DeploymentVersionData versionData: deploymentData.versions) {
          
          // Room for one more active deployment is checked before the version is created, so a
          // failure here stops before anything is stored.
          if (versionData.activeVersion) {
            deploymentService.validateMaxActiveDeployments (1);
          }
          
          if (collectionNames != null && !collectionNames.isEmpty ()) {
            // More than one collection raises CollectionNotFoundException, which the catch below
            // turns into the 400 about no collections being specified.
            if (collectionNames.size() > 1) { 
              throw new CollectionNotFoundException ("Too many collections provided: " + collectionNames.size());               
            }
            // The deployment description is passed with each version's data; the returned snapshot
            // supplies the stored collections, date and version number.
            final DeploymentVersion snapshot = deploymentService.createDeploymentVersion (
              deploymentName, deploymentData.deploymentDescription, 
              versionData.opaVersion, versionData.description, collectionNames, 
              versionData.snapshotData,  versionData.dataSourceType, 
              versionData.dataSource, ctx
             );

            // re-get the collection
            collectionNames = snapshot.getCollectionNames();          
            // Date and version number are only known once the service has created the version, and
            // the version audit details below read them.
            versionData.date = snapshot.getSnapshotDate ();
            versionData.versionNo = snapshot.getDeploymentVersion ();
          	
            if (!deploymentCreationAudited) {
              audit.addDetail ("name", deploymentData.deploymentName);
              audit.addDetail ("description", deploymentData.deploymentDescription);        
    
              audit.addDetail (
                "compatibilityMode", 
                deploymentData.compatibilityMode
               );
              
              if (deploymentData.enableChannels != null 
                  && deploymentData.enableChannels.size () > 0) {
                audit.addDetail ("services", deploymentData.enableChannels);        
              }
              
    
              // A sorted copy gives the audit a stable collection order regardless of request
              // order.
              List <String> collectionsList = 
                  new ArrayList <String> (deploymentData.collections);
              
              Collections.sort(collectionsList);
              
              audit.addDetail ("collections", collectionsList);        
              
              if (deploymentData.channelURLs != null && deploymentData.channelURLs.size () > 0) {        
                audit.addDetail ("serviceURLs", deploymentData.channelURLs);
              }
              // The deployment audit is marked successful with an ID derived from the deployment
              // name.
              audit.setSuccess (Audit.getDeploymentID (deploymentName));
              deploymentCreationAudited = true;
            }
          
            // Each created version gets its own CREATE audit, titled with the number the service
            // assigned.
            audit = audits.add(
                new Audit (
                  String.format ("Created version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                  String.format ("Cannot create version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName),
                  AuditObjectType.DEPLOYMENT_VERSION,
                  AuditOperation.CREATE
                ));              		          
            audit.addDetail ("description", versionData.description);
            audit.addDetail ("activeVersionFlag", versionData.activeVersion);
            audit.addDetail ("addedBy", versionData.addedBy);
            audit.addDetail ("date", DateTimeFormatter.formatISOGMT (versionData.date));
            audit.addDetail ("opaVersion", versionData.opaVersion);
            audit.addDetail ("versionNo", versionData.versionNo);
            
            boolean unregisteredOps = false;
            // Operations exist only for Integration mappings; these are registered for the version
            // first and then read back to list their names in the audit.
            if (DataServiceType.usesProtocol(DataServiceProtocol.Integration, snapshot.getMappingType())) {
              createDeploymentVersionOperations(
                deploymentName, snapshot.getDeploymentVersion(), versionData, ctx
              );
              
              List<String> operations = new ArrayList<String> ();
              
              // collect the operations for the version's audit record
              for (final Operation operation : operationService.findOperationsForDeploymentVersion(
                deploymentName, snapshot.getDeploymentVersion(), ctx
              )) {
                // Any unregistered operation sets the flag, which later blocks interview
                // activation of this version.
                unregisteredOps |= !operation.isRegistered();
                operations.add(operation.getName());
              }
              audit.addDetail ("operations", operations);
            }   
            audit.setSuccess (snapshot.getId ());
       
            // The activation audit has an empty success message and carries the new version's id
            // before any activation is tried.
            if (versionData.activeVersion) {
              audit =
                audits.add (
                  new Audit (
                    "",
                    String.format (
                      "Cannot activate created version %d of deployment '%s'",
                      snapshot.getDeploymentVersion (), deploymentName
                     ),
                    AuditObjectType.DEPLOYMENT_VERSION,
                    AuditOperation.UPDATE
                   )
                 );                         
              audit.setObjectID (snapshot.getId ());
              
              if (deploymentData.isEnabled ()) {
                // if we have unregistered operations for Interview version, we cannot activate it
                EnumSet <DeploymentChannel> deploymentChannels =
                  deploymentData.getChannels();
                // With unregistered operations and the interview channel requested, the activation
                // audit fails and the version stays inactive, but creation continues without an
                // exception.
                if (unregisteredOps && deploymentChannels != null
                    && deploymentChannels.contains (DeploymentChannel.INTERVIEW)) {
                  audit.setFail ("Unregistered operations");
                }
                else {
                  // The rulebase check and enforced-channel check come before activation; after
                  // activation the channel URLs are stored in deploymentData for the response and
                  // audit.
                  validateRulebaseForActivation (
                    snapshot, deploymentData.getChannels(), ctx
                   );

                  assertDeploymentChannelsEnforced (deploymentChannels, enforcedChannels);
                  deploymentService.activateDeployment (
                    deploymentName, snapshot.getId (), deploymentChannels, ctx
                   );
                  channelURLsFromDeploymentData (deploymentData,
                                                 request.getHttpRequest ());
                }
              }
            }
            // The snapshot bytes are dropped once the version is stored so they are not held for
            // the rest of the request.
            versionData.snapshotData = null;
          }
          else {
            // A version with no collections to attach to fails the whole request with the 400
            // about no collections.
            throw new CollectionNotFoundException("Collections not provided, or empty");
          }
        } 
      } 
      // A separate audit covers the compatibility-mode step and carries the deployment ID derived
      // from the name.
      audit = audits.add (
                    new Audit (
                      "",
                      String.format (
                          "Cannot update compatibility mode of deployment '%s'",
                          deploymentName
                          ),
                      AuditObjectType.DEPLOYMENT,
                      AuditOperation.UPDATE
                      ));                         
      audit.setObjectID (Audit.getDeploymentID (deploymentName));
      // A missing mode counts as LATEST, and only a non-LATEST mode calls the service; for example
      // "latest" causes no call at all.
      CompatibilityType ct = (deploymentData.compatibilityMode == null) ? CompatibilityType.LATEST : CompatibilityType.fromString (deploymentData.compatibilityMode);
      if (ct != CompatibilityType.LATEST) {
      deploymentService.setDeploymentCompatibilityMode (
        deploymentName, ct, ctx
      );
      }
      // Writes back the collections the service reported for the last created version, so the
      // caller sees the stored names.
      deploymentData.collections = collectionNames;
    }
    catch (VirusDetectedException e) {
      throw new RESTBadRequestException(request.localize (
          new LocalizableMessage ("Error deploying project version: virus '{0}' detected",
              e.getVirusName ())));
    }
    catch (UnsupportImageAssetException e) {
      throw new RESTBadRequestException(request.localize (
        new LocalizableMessage ("Error deploying project version: Image assets must be svg, png, jpg, or gif.  Please check the 'interview-theme\\resources\\images' folder."))); 
    }
    catch (MaximumActivactionsExceededException e) {
      throw new RESTBadRequestException
          (request.localize (
              new LocalizableMessage ("Error deploying project version: too many activations")), e);        
    }
    catch (CollectionAccessException e) {
      throw new RESTBadRequestException
        (request.localize (
          new LocalizableMessage ("Error creating project version: collection access to data service")), e);
    }
    catch (CollectionNotFoundException e) {
      throw new RESTBadRequestException
        (request.localize (
          new LocalizableMessage ("Error deploying project version: no collections specified")), e);
    }
    catch (HubRuntimeException e) {
      throw new RESTForbiddenException(request.localize (
        new LocalizableMessage ("Error getting default channels for collection: {0}", 
          OPAHubRESTServlet.localizeExceptionMessage (request, e))), e);
    }
    catch (HubPermissionException e) {
      // Only a permission failure marks the current audit as failed before the REST error is
      // thrown.
      audits.current ().setFail (e);
      throw new RESTForbiddenException(request.localize (
        new LocalizableMessage ("Error getting default channels for collection: {0}", 
          OPAHubRESTServlet.localizeExceptionMessage (request, e))), e);
    }  
    catch (JSONException e) {
      throw new RESTBadRequestException ( 
          request.localize (
              new LocalizableMessage ("Error getting JSON from request: {0}", 
                OPAHubRESTServlet.localizeExceptionMessage (request, e))), e
         );
    }
    
  }

  /**
   * Update a deployment version.
   * 
   * @param version
   * @param request
   * @throws HubRuntimeException
   * @throws HubPermissionException
   * @throws MaximumActivactionsExceededException
   */
  Deployment updateDeploymentVersion (
    Deployment deployment, DeploymentVersion version, RESTRequest request, Audit audit
  )
    throws HubRuntimeException, HubPermissionException,
    MaximumActivactionsExceededException
  {
      // The user name is what deactivation records as the acting user.
      final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext (request);
      String identifier = ctx.getUserName ();

      // A deleted version is answered with 410 Gone rather than 404.
      if (version.isDeleted ()) {
        throw new RESTGoneException (
          "The version '" + version.getDeploymentVersion () +
          "' has been deleted."
        );
      }
      
      // Without a collection the defaults are no channels and overrides allowed; otherwise both
      // come from the first collection name.
      EnumSet<DeploymentChannel> defaultChannels = EnumSet.noneOf(DeploymentChannel.class);
      boolean allowChannelOverride = true;

      final Set <String> collections = deployment.getCollectionNames();
      if (!collections.isEmpty ()) {
        final String collectionName = collections.iterator().next();
        defaultChannels = deploymentService.getDeploymentChannelsForCollection (collectionName, ctx);
        allowChannelOverride = deploymentService.allowChannelOverrides(collectionName, ctx);
      }
      
      // Only patch objects with activeVersionFlag are acted on; a dataSource change is handled
      // inside that branch, so a patch with dataSource alone changes nothing.
      for (JSONObject patchJ : request.getRequestObjects(DeploymentVersionResource.DESCRIPTOR_CACHE.get(apiVersion))) {
        if (patchJ.has ("activeVersionFlag")) {
          DeploymentVersionData deploymentVersionData =
              new DeploymentVersionData ();
          
          deploymentDataFromVersion (deploymentVersionData, version, deployment);          
          
          // A missing flag reads as false, but the branch is only entered when the key is present.
          boolean activeVersion = patchJ.optBoolean ("activeVersionFlag");
          // Integer.valueOf(...).equals gives false when no version is activated, since the
          // activated id is then null.
          boolean currentlyActive =
            Integer.valueOf (version.getId ()).equals (
              deployment.getActivatedVersionId ()
            );
          
          JSONObject dataSourceJ = patchJ.optJSONObject ("dataSource");
          // Turning on with overrides forbidden: empty defaults on an active deployment deactivate
          // instead, otherwise the defaults are activated. With overrides allowed, current
          // channels are kept, or the defaults when none are active. Turning off always
          // deactivates.
          if (activeVersion != currentlyActive) {            
            boolean active = true;
            deploymentVersionData.activeVersion = activeVersion;
            if (activeVersion) {
              if (!allowChannelOverride) {
                if (defaultChannels.isEmpty() && deployment.isActivated ()) {
                  deploymentService.deactivateDeployment (
                      deployment.getIdentity (), version.getId (), identifier,
                      ctx);
                  active = false;                  
                } else {
                  deploymentService.activateDeployment (
                      deployment.getName (), version.getId (), defaultChannels,                    
                      ctx);                 	
                }
              } else {
                if (deployment.getActiveChannels ().isEmpty ()) {
                  deploymentService.activateDeployment (
                    deployment.getName (), version.getId (), defaultChannels,                    
                    ctx);
                } else {
                 deploymentService.activateDeployment (
                    deployment.getName (), version.getId (),
                    deployment.getActiveChannels (), ctx);
                }
              }
            }
            else {
              deploymentService.deactivateDeployment (
                deployment.getIdentity (), version.getId (), identifier, ctx);
              active = false;
            }
            // The change record stores the resulting state, so a requested activation that ended
            // in deactivation is recorded as false.
            audit.recordChange ("activeVersionFlag", currentlyActive, active);
          }
          else if (activeVersion && !allowChannelOverride && !defaultChannels.isEmpty () && !defaultChannels.equals(deployment.getActiveChannels())) {
            deploymentService.activateDeployment (deployment.getName (), version.getId (), defaultChannels, ctx);
            audit.recordChange ("activeVersionFlag", currentlyActive, true);
          }
          // The name defaults the type to GENERIC_PROVIDER's JSON string; an explicit type
          // overrides that, and with neither set the type stays null and skips the allowed-type
          // check.
          if (dataSourceJ != null) {
	          String dataSourceName = JSONUtils.nullableStringOrError(request, dataSourceJ, "name", "version");
	          // if dataSourceName is set and dataSourceType is not explicitly set, then set it to GENERIC_PROVIDER
	          String dataSourceType = dataSourceName == null? null : DataServiceType.GENERIC_PROVIDER.toJSONString();
	          DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService(); 
	          DataService oldDs = null;
	          DataService ds = null;
	          // The current data service is looked up by the version's stored id so it can be
	          // compared with the requested one.
	          if (version.getDataServiceId() != null) {
	            oldDs = dataServiceService._getById(version.getDataServiceId());
	          }

	          dataSourceType = dataSourceJ.optString ("type", dataSourceType);            
	          // A name the service cannot resolve becomes a 400 that includes the service's
	          // message.
	          if (dataSourceName != null) { 
	            try {
	              ds = dataServiceService._getByName(dataSourceName);
	            } catch (HubRuntimeException ex) {
	              throw new RESTBadRequestException(
	                  request.localize (
	                      new LocalizableMessage (
	                          "ServiceName '{0}' is not valid: {1}", dataSourceName, ex.getLocalizedMessage ())));
	            }
	          }

	          // the only data sources for snapshots that users currently can set are:
	          // generic provider (web services), or Integration
	          if (dataSourceType != null && 
                        !settableDataSources.contains (
                          DataServiceType.fromJSONString (dataSourceType))) {
	            // Types outside settableDataSources, for example a RightNow type, are rejected
	            // even if the named service exists.
	            throw new RESTBadRequestException (
	                request.localize (
	                    new LocalizableMessage (
	                        "Can only set Web service (Generic provider) or Oracle Integration data sources", dataSourceType)));
	          }

	          // if both old and new data source is null, or they are both the same, then don't need to do anything
	          if (oldDs == null && ds != null ||
	              oldDs != null && ds == null ||
	              oldDs != null && ds != null && !Objects.equals(oldDs.getId(), ds.getId())) {
	            // The connection changes only when exactly one side is null or the two ids differ;
	            // null to null or the same id makes no call and no audit record.
	            deploymentService.changeDeploymentIntegrationConnection (
                      version.getId (), (ds == null ? null : ds.getId ()), ctx
                     );
	            audit.recordChange ("name", (oldDs == null? null : oldDs.getName ()), 
	                (ds == null? null : ds.getName ()));
	          }
          }
          
          // The audit is marked successful once per patch object carrying the flag, even when
          // nothing needed to change.
          audit.setSuccess (version.getId ());
        }
      }
      // Reloaded so the response shows the activation and connection changes made above.
      return deploymentService.getDeploymentWithVersions (deployment.getName (), ctx);
  }
  
  /**
   * Create new deployment versions.
   * 
   * @param deployment
   * @param newVersions
   * @param request
   * @param audits
   * @throws HubPermissionException
   * @throws HubRuntimeException
   * @throws MaximumActivactionsExceededException
   */
  Deployment createVersion (
    Deployment deployment, List <DeploymentVersionData> newVersions, RESTRequest request, Audits audits
  )
    throws HubPermissionException, HubRuntimeException,
    MaximumActivactionsExceededException
  {
    // Creates each requested version in order, then may deactivate the deployment when its
    // collection now forces empty channels, and returns a fresh summary.
    String deploymentName = deployment.getName ();
    
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext (request);
    
    // Channel defaults and override permission come from the first collection, as in
    // updateDeploymentVersion.
    EnumSet<DeploymentChannel> defaultChannels = EnumSet.noneOf(DeploymentChannel.class);
    boolean allowChannelOverride = true;

    final Set <String> collections = deployment.getCollectionNames();
    if (!collections.isEmpty ()) {
      final String collectionName = collections.iterator().next();
      defaultChannels = deploymentService.getDeploymentChannelsForCollection (collectionName, ctx);
      allowChannelOverride = deploymentService.allowChannelOverrides(collectionName, ctx);
    }    
    
    // Each creation converts its failures into REST exceptions, so the first failing version ends
    // the loop; versions created before it are not undone here.
    for (DeploymentVersionData version : newVersions) {
      createDeploymentVersion (deployment, version, defaultChannels, allowChannelOverride, request, ctx, audits);    
    }              
    // When overrides are forbidden and the defaults are empty, a deployment that was active on
    // entry is deactivated, provided at least one version was requested.
    if (!newVersions.isEmpty() && !allowChannelOverride && defaultChannels.isEmpty () && deployment.isActivated()) {
      Audit audit = audits.add (
          new Audit (
            "",
            String.format (
              "Cannot deactivate a version of deployment '%s'", deploymentName
             ),
            AuditObjectType.DEPLOYMENT_VERSION,
            AuditOperation.UPDATE
           )
         );                         
      final String identifier = ctx.getUserName ();
      // The id comes from the deployment object passed in, so it names the version that was active
      // before these creations.
      audit.setObjectID (deployment.getActivatedVersionId ());
      
      deploymentService.deactivateDeployment (
        deployment.getIdentity (), deployment.getActivatedVersionId (), identifier, ctx);
    }    

    audits.add (
        new Audit (
          "",
          String.format (
              "Cannot read summary and versions of deployment '%s'",
              deploymentName
              ),
          AuditObjectType.DEPLOYMENT,
          AuditOperation.READ
          ));                         
    
    // Update the deployment rep since we've changed its active state
    deployment = deploymentService.getDeploymentSummary (deployment.getName (), ctx);

    // The summary reloaded just above is what the caller receives, not the object that was passed
    // in.
    return deployment;
  }

  /**
   * @param deployment
   * @param versionData
   * @param defaultChannels
   * @param allowChannelOverride
   * @param request
   * @param ctx
   * @throws RESTBadRequestException
   */
  private DeploymentVersionData createDeploymentVersion (
    Deployment deployment, DeploymentVersionData versionData,
    EnumSet <DeploymentChannel> defaultChannels, boolean allowChannelOverride,
    RESTRequest request, PermissionContext ctx, Audits audits
  )
  { 
    // Creates one version, audits it, registers Integration operations, and activates it when
    // flagged; all failures are turned into REST exceptions so the caller sees only those.
    try {
      String deploymentName = deployment.getName ();
      // The messages are generic until the service assigns a version number, and are then replaced
      // below.
      Audit audit = audits.add (
          new Audit (
            String.format ("Created a version of deployment '%s'",
                deploymentName),
            String.format (
              "Cannot create a version of deployment '%s'",
                deploymentName),
            AuditObjectType.DEPLOYMENT_VERSION,
            AuditOperation.CREATE
           )
         );

      Collection<String> collectionNames = deployment.getCollectionNames ();
      // The active-count limit is checked only when the deployment has no active version yet.
      if (versionData.activeVersion && !deployment.isActivated()) {
        deploymentService.validateMaxActiveDeployments (1);
      }
      final DeploymentVersion snapshot = 
        deploymentService.createDeploymentVersion (
          deployment.getName (), deployment.getDescription(), versionData.opaVersion, versionData.description,
          collectionNames, versionData.snapshotData, 
          versionData.dataSourceType, versionData.dataSource, ctx
         );

          	
      // Now that the number is known, both audit messages name the exact version created.
      audit.overrideMessages (
        String.format (
          "Created version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName
        ),
        String.format (
          "Cannot create version %d of deployment '%s'", snapshot.getDeploymentVersion(), deploymentName
        )
      );
      versionData.date = snapshot.getSnapshotDate ();
      versionData.versionNo = snapshot.getDeploymentVersion ();

      // The description is taken from the stored snapshot here, whereas createDeployment records
      // the requested one.
      audit.addDetail ("description", snapshot.getDescription());
      audit.addDetail ("activeVersionFlag", versionData.activeVersion);
      audit.addDetail ("addedBy", versionData.addedBy);
      audit.addDetail ("date", DateTimeFormatter.formatISOGMT (versionData.date));
      audit.addDetail ("opaVersion", versionData.opaVersion);
      audit.addDetail ("versionNo", versionData.versionNo);
      
      // Same operation handling as in createDeployment: Integration mappings register operations,
      // list their names, and note any unregistered one.
      boolean unregisteredOps = false;
      if (DataServiceType.usesProtocol(DataServiceProtocol.Integration, snapshot.getMappingType())) {
        createDeploymentVersionOperations(
          deploymentName, snapshot.getDeploymentVersion(), versionData, ctx
        );
        
        List<String> operations = new ArrayList<String> ();
        
        // collect the operations for the version's audit record
        final OperationService operationService = ServiceLocator.getInstance().getOperationService();
        for (Operation operation : operationService.findOperationsForDeploymentVersion(
          deploymentName, snapshot.getDeploymentVersion(), ctx
        )) {
          unregisteredOps |= !operation.isRegistered();
          operations.add(operation.getName());
        }
        audit.addDetail ("operations", operations);
      }      
      
      audit.setSuccess (snapshot.getId ());
 
      // The activation audit here uses CREATE as its operation and has an empty success message.
      if (versionData.activeVersion) {
        audit =
          audits.add (
            new Audit (
              "",
              String.format (
                "Cannot activate version %d of deployment '%s'",
                snapshot.getDeploymentVersion (), deploymentName
               ),
              AuditObjectType.DEPLOYMENT_VERSION,
              AuditOperation.CREATE
             )
           );                         
        audit.setObjectID (snapshot.getId ());
      
        // Overrides allowed and channels already active: the new version inherits them; otherwise
        // it gets the collection defaults, for example {INTERVIEW} when the defaults are
        // {INTERVIEW}.
        final EnumSet<DeploymentChannel> targetChannels;
        if (allowChannelOverride && !deployment.getActiveChannels ().isEmpty ()) {
          targetChannels = deployment.getActiveChannels ();
        } else {
          targetChannels = defaultChannels;
        }
        
        // With no target channels the version is created but not activated, and the activation
        // audit is left as is.
        if (targetChannels != null && !targetChannels.isEmpty()) {
          // if we have unregistered operations for Interview version, we cannot activate it
          if (unregisteredOps && targetChannels.contains (DeploymentChannel.INTERVIEW)) {
            audit.setFail ("Unregistered operations");
          }
          else {
            deploymentService.activateDeployment (
              deployment.getName (), snapshot.getId (), targetChannels,
              ctx
            );
          }
        }
      }
      // The snapshot bytes are released once stored; the caller receives the same object with date
      // and number filled in.
      versionData.snapshotData = null;
      return versionData;
    } catch (VirusDetectedException e) {
      throw new RESTBadRequestException(request.localize (
          new LocalizableMessage ("Error deploying project version: virus '{0}' detected",
              e.getVirusName ())));
    }
    catch (MaximumActivactionsExceededException e) {
      throw new RESTBadRequestException
          (request.localize (
              new LocalizableMessage ("Error deploying project version: too many activations")));        
    }
    catch (CollectionAccessException e) {
      throw new RESTBadRequestException
        (request.localize (
          new LocalizableMessage ("Error creating project version: collection access to data service")));
    }
    catch (CollectionNotFoundException e) {
      throw new RESTBadRequestException
        (request.localize (
          new LocalizableMessage ("Error deploying project version: no collections specified")));
    }
    catch (HubPermissionException e) {
      audits.current ().setFail (e);
      throw request.getRESTException (e);
    }   
    catch (Exception e) {
      throw request.getRESTException (e);
    }    
  }

  /**
   * Create a list of deployment version data objects from the snippet that was posted to the servlet
   * @param collectionSet the set of collections
   * @param request the rest request object
   * @return a list of deployment version data objects
   */
  List <DeploymentVersionData> createDeploymentVersionsFromRequest (
    final Set <String> collectionSet,
    RESTRequest request, PermissionContext ctx    
  ) {
    // Parses each request object with the version descriptor, then reads snapshot details and
    // checks data-source access against the given collections.
    final List <DeploymentVersionData> versions =
      new ArrayList<DeploymentVersionData> ();
    try {      
      final List<JSONObject> versionObjects = request.getRequestObjects(DeploymentVersionResource.DESCRIPTOR_CACHE.get(apiVersion));      
      for (final JSONObject versionObject : versionObjects) {
        
        final DeploymentVersionData versionData =
          new DeploymentVersionData ();
      
        deploymentVersionDataFromJSON (versionData, versionObject, request, ctx);
        
        extractSnapshotInformation(request, collectionSet, versionData);        
        versions.add (versionData);      
      }
      return versions;
    } catch (JSONException e) {
      throw new RESTBadRequestException ( 
        request.localize (
            new LocalizableMessage ("Error getting JSON from request: {0}", 
              OPAHubRESTServlet.localizeExceptionMessage (request, e))));
    }      
  }

  /**
   * Null enforced channels mean no enforcement; otherwise the requested set must equal it, and the
   * conflict message lists the enforced set using the API names webserviceInterview and
   * webserviceAssess for the two service channels.
   */
  private void assertDeploymentChannelsEnforced (
    EnumSet <DeploymentChannel> deploymentChannels,
    EnumSet <DeploymentChannel> enforcedChannels
  )
  {
    if (enforcedChannels != null
        && !enforcedChannels.equals (deploymentChannels)) {
      StringBuilder channels = new StringBuilder ("[");
      for (DeploymentChannel c : enforcedChannels) {
        // A length above one means an entry already follows the opening bracket, so a separator is
        // needed.
        if (channels.length () > 1)
          channels.append (", ");
        if (c == DeploymentChannel.INTERVIEW_SERVICE)
          channels.append ("webserviceInterview");
        else if (c == DeploymentChannel.ASSESS_SERVICES)
          channels.append ("webserviceAssess");
        else
          channels.append (c.toString ());
      }
      channels.append (']');
      throw new RESTConflictException (
        "Deployment channels are enforced, but the specified channels do not match enforced list: " +
         channels);
    }
  }

  /**
   * Populate a DeploymentData with the data of an existing deployment
   * 
   * @param data
   * @param deployment
   */
  private static void deploymentDataFromDeployment (
    DeploymentData data, Deployment deployment, RESTRequest request
  )
  {
    // Copies the stored deployment's fields into the holder so a patch starts from the current
    // values.
    data.deploymentName = deployment.getName();
    data.deploymentDescription = deployment.getDescription();

    // The mode is stored as its string form, the same form that deploymentDataFromJSON validates.
    data.compatibilityMode = deployment.getCompatibilityMode().toString ();

    // Set all active channels in one fell swoop
    data.enableChannels = deployment.getActiveChannels ();
    data.collections = deployment.getCollectionNames();
    // URLs are only filled when the REST request carries an HTTP request.
    channelURLsFromDeploymentData (data, request.getHttpRequest ());
  }

  /**
   * Unlike channelsToURLs, this produces only interview and webservice entries, and either assess
   * or interview services yields the webservice URL.
   */
  private static void channelURLsFromDeploymentData(
      DeploymentData data, HttpServletRequest request) {
    
    // If this Deployment is being created due to an inbound request,
    // then set the channel URLs
    if (request != null) {
      final Map <String,String> urls = new HashMap <String,String> ();
      if (data.enableInterview ()) {
        urls.put (
            "interview", WebUtil.getInterviewUrl (request, data.deploymentName)
            );    
      }
      if (data.enableAssessServices() || data.enableInterviewService()) {
        urls.put (
            "webservice", WebUtil.getWebServiceUrl (request, data.deploymentName)
            );    
      }
      // The whole map is replaced; when there is no HTTP request the holder's previous map is left
      // unchanged.
      data.channelURLs = (urls);
    }
  }
  
  /**
   * Copies a stored version into the holder; the active flag is true only when this version's id
   * equals the deployment's activated id.
   */
  private static void deploymentDataFromVersion(
    DeploymentVersionData data, DeploymentVersion version, Deployment deployment
    )
  {
    data.description = version.getDescription();
    
    // Set the activeVersionFlag
    data.activeVersion =
        Integer.valueOf (version.getId ()).equals (
          deployment.getActivatedVersionId ()
        );

    data.opaVersion = version.getOpaVersion (); 
    data.versionNo = version.getDeploymentVersion ();
    data.addedBy = version.getCreatorUserName ();
    data.date = version.getSnapshotDate ();
  }

  /**
   * Reads every collection under the internal system context, so the result does not depend on the
   * caller's rights.
   */
  static Set<String> getAllCollectionNames ()
    throws HubRuntimeException
  {
    try {
      final HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
      final List <HubCollection> allCollections = 
        collectionService.getAllCollections (
          false,
          PermissionContext.getInternalSystemPermissionContext ()
         );
      
      final Set<String> collectionSet = new HashSet<String> (allCollections.size ());
      for (final HubCollection c : allCollections) {
        collectionSet.add (c.getName ());
      }
      return collectionSet;
    } catch (HubPermissionException e) {
        // A permission failure is wrapped as HubRuntimeException, the only checked exception this
        // method declares.
        throw new HubRuntimeException ("Error getting all collections", e);
    }
  }
  
  /**
   * Parses every deployment object, fills default services, rejects repeated names within the
   * request with 400 and names that already exist with 409, and returns the deployments keyed by
   * name in request order.
   */
  Map <String,DeploymentData> createDeploymentsFromRequest (
    final Set <String> collectionSet,
    RESTRequest request
  ) throws RESTBadRequestException, HubPermissionException, HubRuntimeException {

    // A LinkedHashMap keeps request order, so deployments are later created in the order they were
    // posted.
    final Map<String,DeploymentData> deployments = new LinkedHashMap<String,DeploymentData> ();
    final List<JSONObject> deploymentObjects = request.getRequestObjects(DeploymentResource.DESCRIPTOR_CACHE.get(apiVersion));

    // cache of collection name to default channels
    final Map<String, EnumSet<DeploymentChannel>> defaultChannelCache = new HashMap<String,EnumSet<DeploymentChannel>> ();
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    
    for (int i = 0; i < deploymentObjects.size(); i++) {
      // get the attributes
      final DeploymentData deployment =
        new DeploymentData ();
        
      deploymentDataFromJSON (deployment, deploymentObjects.get(i), collectionSet, request, ctx);        

      // If no services have been enabled, use the defaults for the collection
      if (deployment.enableChannels == null) {        
        // Defaults apply only when the services key was absent; an explicit empty array gives an
        // empty set and is kept as is.
        String collectionName = null;
        
        if (deployment.collections != null && !deployment.collections.isEmpty()) {
            collectionName = deployment.collections.iterator().next();
          } 
        deployment.enableChannels = getOrCacheDefaultChannels (
          collectionName, defaultChannelCache, ctx);
      }
      
      // Names are unique within a request; the first repeat stops parsing with a 400.
      if (deployments.containsKey (deployment.deploymentName)) {
        throw new RESTBadRequestException (request.localize (
            new LocalizableMessage (
              "Duplicate Deployment with DeploymentName '{0}' in request.",
              deployment.deploymentName)));
      } else {
        deployments.put (deployment.deploymentName, deployment);
      }
    }
    
    // Make sure none of the valid deployments conflict with existing deployment names
    final Set<String> existingDeploymentNames = getExistingDeploymentNames (ctx);
    // All clashing names are gathered first so one 409 lists them together, for example
    // "Deployment(s) 'a,b' already exist".
    final List<String> alreadyExistingDeploymentNames = new ArrayList<> ();
    
    for (final String deploymentName : deployments.keySet ()) {
      if (existingDeploymentNames.contains (deploymentName)) {
        alreadyExistingDeploymentNames.add (deploymentName);
      }
    }
    
    if (!alreadyExistingDeploymentNames.isEmpty ()) {
      throw new RESTConflictException (request.localize (
        new LocalizableMessage (
            "Deployment(s) '{0}' already exist",
            StringUtils.join(
              alreadyExistingDeploymentNames, ","))));
    }
    return deployments;
  }

  /**
   * Validates and copies one deployment object into the holder; the name is checked in order for
   * edge spaces, XSS, illegal characters, repeated whitespace, non-printable characters and
   * length.
   */
  private void deploymentDataFromJSON (
    DeploymentData deploymentData, JSONObject deploymentJ, 
    Set <String> collectionSet, RESTRequest request, PermissionContext ctx
  ) throws RESTBadRequestException
  {
    String deploymentName = deploymentJ.optString("name", "");

    // An absent or empty name skips all name checks and leaves the holder's name unchanged, which
    // keeps the stored name during a patch.
    int len = deploymentName == null ? 0 : deploymentName.length ();
    if (len > 0) {
      // Edge spaces are found by comparing trimmed length with the full length; " Loans" has
      // length 6 but trims to 5 and is rejected.
      if (deploymentName.trim().length() != len) { // check for leading & trailing spaces first
        throw new RESTBadRequestException(
            request.localize(
              new LocalizableMessage("DeploymentName '{0}' cannot contain leading or trailing spaces",
                deploymentName)));
      }
      try {
        WebUtil.checkTextForXSS (deploymentName);
      } catch (HubRuntimeException e) {
        throw new RESTBadRequestException (request.localize (
            new LocalizableMessage (
              "DeploymentName '{0}' contained illegal characters", deploymentName)));
      }
      // check for consecutive spaces
      int s = 0;
      // s counts the current run of whitespace; in "A  B" it reaches 2 at index 2 and the loop
      // breaks before checking that character for illegal characters.
      for (int i = 0; i < len; ++i) {
        char c = deploymentName.charAt(i);
        if (Character.isWhitespace(c)) {
          s += 1;
          if (s > 1) {
            break;
          }
        } else {
          s = 0;
        }
        // see if we have any illegal characters: \ / : * ? " < > | ; % +
        int p = "\\/:*?\"<>|;%+".indexOf(c);
        if (p >= 0) {
          throw new RESTBadRequestException(
              request.localize(
                new LocalizableMessage("DeploymentName '{0}' cannot contain any of the following characters: {1}", deploymentName, "\\/:*?\"<>|;%+")));
        }
      }

      // The run count left by the loop reports consecutive whitespace after the scan ends.
      if (s > 1) {
        throw new RESTBadRequestException(
            request.localize(
              new LocalizableMessage("DeploymentName '{0}' cannot contain consecutive whitespace",
                deploymentName)));
      }
      
      if (ValidationUtils.identifierContainsNonPrintableChars(deploymentName)) {
        throw new RESTBadRequestException (
            request.localize(
                new LocalizableMessage (
                    "DeploymentName cannot contain non-printable characters", deploymentName)));
      }
      
      // The length limit is checked last, so a long name containing bad characters reports the
      // characters first.
      final int maxDeploymentNameLength = 127;
      if (len > maxDeploymentNameLength) {
        throw new RESTBadRequestException (request.localize (
            new LocalizableMessage (
              "DeploymentName '{0}' cannot be longer than {1} characters", 
                deploymentName, maxDeploymentNameLength)));
      }
      deploymentData.deploymentName = deploymentName;
    }

    // The description is checked and assigned on every call, so a patch without a description
    // still overwrites the copied one.
    String description = deploymentJ.optString("description");
    int descriptionLength = description == null ? 0 : description.length ();
    try {
      WebUtil.checkTextForXSS (description);
    } catch (HubRuntimeException e) {
      throw new RESTBadRequestException (request.localize (
          new LocalizableMessage (
            "Description contained illegal characters") ) );    
    }
    
    // Descriptions of up to 255 characters pass; 256 is rejected.
    final int maxDeploymentDescriptiontLength = 255;
    if (descriptionLength > maxDeploymentDescriptiontLength) {
      throw new RESTBadRequestException (request.localize (
          new LocalizableMessage (
            "Description cannot be longer than {0} characters",
            		maxDeploymentDescriptiontLength)));
    }
    deploymentData.deploymentDescription = description;

    // An absent mode reads as "latest", and any value must equal a CompatibilityType's toString
    // exactly.
    String compatibilityMode =
        deploymentJ.optString ("compatibilityMode", "latest");
    if (compatibilityMode != null) {
      boolean compatOk = false;
      for (CompatibilityType type : CompatibilityType.values ()) {
        if (type.toString ().equals (compatibilityMode)) {
          compatOk = true;
          break;
        }
      }

      if (!compatOk) {
        throw new RESTBadRequestException (
            request.localize (
              new LocalizableMessage (
                "Compatibility mode '{0}' is not an expected mode", compatibilityMode)));
      }
    }
    deploymentData.compatibilityMode = compatibilityMode;      

    // Handle explicit service list
    JSONArray servicesJ = deploymentJ.optJSONArray ("services");
    // Each name goes through DeploymentResource.parseChannel, which adds to the set; the first
    // unrecognized name fails with 400.
    if (servicesJ != null) {
      EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
      for (int i = 0; i < servicesJ.length (); i++) {
        String serviceName = servicesJ.getString (i);
        if (!DeploymentResource.parseChannel(apiVersion, serviceName, channels)) {
          throw new RESTBadRequestException (
            request.localize (
              new LocalizableMessage (
                "Service '{0}' is not an expected service", serviceName)));
        }
      }
      deploymentData.enableChannels = channels;
    }
    
    // 'workspace' takes precedence over 'collections' and must exist in the given set; it becomes
    // a fixed-size single-element list.
    if (deploymentJ.has("workspace")) {
      String workspace = deploymentJ.getString("workspace");
      if (!collectionSet.contains(workspace)) {
        throw new RESTBadRequestException (
                    request.localize (
                      new LocalizableMessage (
                        "Workspace '{0}' does not exist", workspace)));        
      }
      
      deploymentData.collections = Arrays.asList(workspace);
    } else {
      // get the collections
      JSONArray collectionsJ = deploymentJ.optJSONArray ("collections");
      // Every listed collection must exist; names are kept in request order, repeats included.
      if (collectionsJ != null) {
        Collection<String> collections = new ArrayList<String> (collectionsJ.length());
        for (int i = 0; i < collectionsJ.length (); i++) {
          String collName = collectionsJ.getString (i);
          if (!collectionSet.contains(collName)) {
            throw new RESTBadRequestException (
                request.localize (
                  new LocalizableMessage (
                    "Collection '{0}' does not exist", collName)));
          }
          collections.add(collName);
        }
        deploymentData.collections = collections;
      }
    }
    
    // Versions are read from versions.items; each item is cast to JSONObject, so a non-object item
    // throws ClassCastException.
    final JSONObject versionsResource = deploymentJ.optJSONObject("versions");
    if (versionsResource != null) {
      final JSONArray deploymentVersionsJ = versionsResource.optJSONArray("items");
      if (deploymentVersionsJ != null) {
        final ArrayList <DeploymentVersionData> dvData = 
          new ArrayList <DeploymentVersionData> (deploymentVersionsJ.length ());
        for (Object o : deploymentVersionsJ) {
          final JSONObject versionJ = (JSONObject) o;
          final DeploymentVersionData versionData = new DeploymentVersionData ();
          deploymentVersionDataFromJSON (versionData, versionJ, request, ctx);
          // Runs after the collections above are set, so the data-source access check sees this
          // deployment's collections.
          extractSnapshotInformation(request, deploymentData.collections, versionData);          
          dvData.add (versionData);
        }
        
        deploymentData.versions = dvData;
      }
    }    

  }

  /**
   * Validates one version object and fills the holder: description, active flag, creator, snapshot
   * bytes and data source; number and date are left for the creating service.
   */
  private static void deploymentVersionDataFromJSON (
    DeploymentVersionData versionData, 
    JSONObject deploymentVersionJ,
    RESTRequest request, PermissionContext ctx
  ) {
    // The creator is always the calling user; any addedBy value in the request is ignored.
    final String userName = ctx.getUserName();    

    String description = deploymentVersionJ.optString("description");
    int len = description == null ? 0 : description.length ();
    
    try {
      // Descriptions pass the same XSS check and 255-character limit as deployment descriptions.
      WebUtil.checkTextForXSS (description);
    } catch (HubRuntimeException e) {
      throw new RESTBadRequestException (request.localize (
          new LocalizableMessage (
            "Description contained illegal characters") ) );    
    }
    
    final int maxDeploymentVersionDescriptiontLength = 255;
    if (len > maxDeploymentVersionDescriptiontLength) {
      throw new RESTBadRequestException (request.localize (
          new LocalizableMessage (
            "Description cannot be longer than {0} characters",
                  maxDeploymentVersionDescriptiontLength)));
    }
    versionData.description = description;
    // Set the activeVersionFlag, if provided
    versionData.activeVersion = deploymentVersionJ.optBoolean ("activeVersionFlag");     

    // Enforce "addedBy" in POST as the current user (created above)
    versionData.addedBy = userName;      

    // Set placeholders, to be filled in later once create completes
    versionData.versionNo = null;
    versionData.date = null; // date

    JSONObject deploymentDefinitionJ = deploymentVersionJ.optJSONObject ("definition");
    JSONObject deploymentSnapshotJ = deploymentVersionJ.optJSONObject ("snapshot");
    JSONObject dataSourceJ = deploymentVersionJ.optJSONObject ("dataSource");

    // Handle either a definition or a snapshot provided in a version
    if (deploymentDefinitionJ != null) {
      // A definition takes precedence over a snapshot and is compiled into a new snapshot zip
      // here, so compile errors surface during parsing.
      versionData.snapshotData = ByteBuffer.wrap (
          buildSnapshotFromDefinition (deploymentDefinitionJ));
    } else if (deploymentSnapshotJ != null) {
      deploymentSnapshotDataFromJSON (versionData, deploymentSnapshotJ);
    }
    
    // Allow specification of data source connection type
    if (dataSourceJ != null) {
      // Same name-and-type rules as version patching, but the lookup uses the internal system
      // context and accepts either exception type as a 400.
      String dataSourceName = JSONUtils.nullableStringOrError(request, dataSourceJ, "name", "version");
      // if dataSourceName is set and dataSourceType is not explicitly set, then set it to GENERIC_PROVIDER
      String dataSourceType = dataSourceName == null? null : DataServiceType.GENERIC_PROVIDER.toJSONString();
      DataService ds = null;
      dataSourceType = dataSourceJ.optString ("type", dataSourceType);
      
      if (dataSourceName != null) { 
        final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
        try {
          ds = dataServiceService.getByName (dataSourceName,
              PermissionContext.getInternalSystemPermissionContext ());
        } catch (HubRuntimeException | HubPermissionException ex) {
          throw new RESTBadRequestException(
              request.localize (
                  new LocalizableMessage (
                      "ServiceName '{0}' is not valid: {1}", dataSourceName, ex.getLocalizedMessage ())));
        }
      }
      
      // The name is kept even when no data service was found for it.
      versionData.dataSourceName = dataSourceName;
      
      // the only data sources for snapshots that users currently can set are:
      // generic provider (web services), or Integration
      if (dataSourceType != null && 
            !settableDataSources.contains (
              DataServiceType.fromJSONString (dataSourceType))) {
        throw new RESTBadRequestException (
            request.localize (
                new LocalizableMessage (
                    "Can only set Web service (Generic provider) or Oracle Integration data sources", dataSourceType)));
      }
      versionData.dataSourceType = dataSourceType;      
      // The resolved service is stored only when found, so an existing value in the holder is not
      // cleared.
      if (ds != 
          null) {
        versionData.dataSource = ds;
      }
    }
  }
  
  /**
   * Only a Base64Value under the base64 key supplies bytes; any other content leaves snapshotData
   * unset.
   */
  private static void deploymentSnapshotDataFromJSON(DeploymentVersionData versionData,
      JSONObject deploymentSnapshotJ) {
    Object snapshotJ = deploymentSnapshotJ.opt ("base64");
    if (snapshotJ instanceof Base64Value) {
      Base64Value value = (Base64Value) snapshotJ;
      versionData.snapshotData = value.getBase64Value();
    }
    
  }

  /**
   * Build a snapshot zip from a compiled module definition
   * @param result the result of compiling the module definition
   * @param moduleDef the module definition
   * @param hub the hub's identifier
   * @param moduleId the policy module's identifier
   * @return the snapshot data
   */
  public static byte[] buildWebRulesSnapshot(
    CompileResult result, JSONObject moduleDef, String hub, Integer moduleId
  ) 
  { 
    // No compiled rulebase means no snapshot, and null is returned to the caller.
    try {
      if (result.rulebase == null) 
        return null;

      ByteArrayOutputStream memStream = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream(memStream);
      
      // The metadata records the kind, the SHA-256 of the module definition's text, and hub and
      // moduleId only when a hub is given.
      JSONObject __module = new JSONObject();
      __module.put("kind", "A");
      __module.put("sha256", ModuleDAO.generateSHA256(moduleDef.toString()));
      if (hub != null) {
        __module.put("hub", hub);
        if (moduleId != null) {
          __module.put("moduleId", moduleId); 
        }
      }
      // Every entry sits under project/, with metadata, input and output contracts first, then
      // rule documents, then the compiled rulebase.
      zip.putNextEntry(new ZipEntry("project/__modulemetadata.json"));
      zip.write(__module.toString().getBytes(StandardCharsets.UTF_8));
        
      zip.putNextEntry(new ZipEntry("project/inputContract.json"));
      zip.write(moduleDef.getJSONObject("inputContract").toString().getBytes("UTF-8"));
      
      zip.putNextEntry(new ZipEntry("project/outputContract.json"));
      zip.write(moduleDef.getJSONObject("outputContract").toString().getBytes("UTF-8"));
        
      JSONObject rules = moduleDef.getJSONObject("rules");
      // String rule documents are written as .rtxt; all others are cast to JSONArray and written
      // as .rdoc, so any other type throws ClassCastException.
      for (String docName : rules.keySet()) {
          Object ruleDoc = rules.get(docName);
          if (ruleDoc instanceof String) {
            String textDoc = (String)ruleDoc;
            zip.putNextEntry(new ZipEntry("project/"+docName+".rtxt"));
            zip.write(textDoc.getBytes("UTF-8"));
          } else {
            JSONArray richDoc = (JSONArray)ruleDoc;
            zip.putNextEntry(new ZipEntry("project/"+docName+".rdoc"));
            zip.write(richDoc.toString().getBytes("UTF-8"));
          }
      }
      // The compiled rulebase is stored as a nested zip at project/output/rulebase.zip.
      zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
      zip.write(result.rulebase);
      // Closing finishes the zip by writing its central directory, which must happen before the
      // bytes are copied out.
      zip.close();
      
      return memStream.toByteArray();
    } catch (IOException ex) {
      throw new RuntimeException("Failed to create deployment zip");
    }
 }
  
  /**
   * Compile the module definition and return the snapshot data
   * 
   * @param moduleDef  The policy module definition
   * @return byte[]  
   *    The data required for the module activation snapshot zip
   */
  private static byte[] buildSnapshotFromDefinition(JSONObject moduleDef)
  {
    // When compilation yields no rulebase, only the first error's message is reported, as a 400.
    CompileResult result = RulebaseCompiler.compileModule(moduleDef.toString());
    if (result.rulebase == null) {
      String errMsg = result.errors.get(0).message;
      throw new RESTBadRequestException(
          "Error in deployment definition: " + errMsg);
    }
    // Snapshots built from request definitions carry no hub or module id.
    return buildWebRulesSnapshot(result, moduleDef, null, null);
  }

  /**
   * Get the product version and rulebase information from the snapshot data
   * 
   * @param collectionNames
   * @param versionData
   */
  private static void extractSnapshotInformation (
    RESTRequest request, Collection <String> collectionNames,
    DeploymentVersionData versionData
  )
  {
    // Does nothing without snapshot bytes; otherwise it fills opaVersion, the mapping type and the
    // data service from the compiled rulebase in the snapshot.
    if (versionData.snapshotData != null) {
      try {
          SnapshotView snapshotView = new SnapshotView(versionData.snapshotData);
          ByteBuffer rulebaseData = snapshotView.getCompiledRulebaseBuffer();
          // A snapshot without a compiled rulebase is rejected as an invalid upload.
          if (rulebaseData == null) {
            throw new RESTBadRequestException("The uploaded snapshot is not valid as it did not contain compiled policy model data.");
          }
          
          final ExpandedRulebase rulebaseView = 
              new ExpandedRulebase(new FilesContainerWithZip (rulebaseData));
          final String productVersion = rulebaseView.getProductVersion();
          
          // Versions longer than 8 characters lose their last dotted part, so 12.2.17 followed by
          // a fourth part becomes 12.2.17, while 12.2.17 itself is kept whole.
          if (productVersion != null && productVersion.length() > 8) {
            int idx = productVersion.lastIndexOf('.');
            if (idx > 0) {
              versionData.opaVersion = productVersion.substring(0, idx);
            } else {
              versionData.opaVersion = productVersion;
            }
          } else {
            versionData.opaVersion = productVersion;
          }
          
          final SnapshotMappingInfo info = 
              SnapshotMappingInfo.findRulebaseMappings(rulebaseView);

          // The mapping type becomes the data source type, or null when the rulebase has no
          // mappings.
          versionData.dataSourceType = 
              info == null? null : info.getMappingType();
          // Only non-Integration mappings that name a data source are resolved here; Integration
          // mappings keep just their type.
          if (info != null && info.hasDataSourceName () &&
                !DataServiceType.usesProtocol (
                    DataServiceProtocol.Integration,
                    versionData.dataSourceType)) {
              
            versionData.dataSourceName = info.getDataSourceName();
            try {
                DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
                DataService ds = null;
                // A RightNow mapping is resolved by service type, and all others by the mapped
                // name.
                if ("RightNow".equals(versionData.dataSourceType)) {
                  ds = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
                } else {
                  ds = dataServiceService._getByName(versionData.dataSourceName);
                }
                
                // A found service replaces the type with its own, and every target collection must
                // be allowed to use it, otherwise the request fails with 400.
                if (ds != null) {
                    versionData.dataSourceType = ds.getType().toString();
                    versionData.dataSource = ds;
                    
                    Set<String> dataServiceCollections = ds.getCollectionNames();
                    if (collectionNames != null) {
                      for (String name: collectionNames) {
                        if (!dataServiceCollections.contains(name)) {
                          throw new RESTBadRequestException(
                              request.localize (
                                  new LocalizableMessage (
                                      "Collection '{0}' does not have access to the data source '{1}'.", name, versionData.dataSourceName)));
                        }
                      }
                    }
                } 
            } catch (HubRuntimeException e) {
              // A lookup failure is reported as a missing data service under the mapped name.
              throw new RESTBadRequestException(
                  request.localize (
                      new LocalizableMessage (
                          "Cannot find the data service '{0}'.", versionData.dataSourceName)));
            }
                  
          }
      } catch (IOException e) {
        // A snapshot or rulebase that cannot be read gives a 400.
        throw new RESTBadRequestException ( 
            request.localize (
                new LocalizableMessage ("Cannot open policy model to find the data service.")));
      }    
    }
  }

  /**
   * Using the cache, either populate it if we don't have an entry, or access its contents
   * 
   * @param collectionName the collection to get the default channels for
   * @param cache the cache for collection to deployment channels
   * @return set of deployment channels to use
   * @throws HubPermissionException
   * @throws HubRuntimeException
   */
  private EnumSet<DeploymentChannel> getOrCacheDefaultChannels (
    String collectionName,
    Map<String, EnumSet<DeploymentChannel>> cache,
    PermissionContext ctx
  ) throws HubPermissionException, HubRuntimeException
  {
    // containsKey is used rather than a null check, so a cached null result is reused instead of
    // asking the service again.
    final EnumSet<DeploymentChannel> channels;
    if (cache.containsKey (collectionName)) {
      channels = cache.get (collectionName);
    } else {
      channels =
        deploymentService.getDeploymentChannelsForCollection (
          collectionName, ctx
         );
      cache.put (collectionName, channels);
    }
    
    return channels;
  }

  /**
   * Same caching pattern for enforced channels; callers must pass a separate map from the
   * default-channel cache, since the values differ.
   */
  private EnumSet<DeploymentChannel> getOrCacheEnforcedChannels (
    String collectionName, Map<String, EnumSet<DeploymentChannel>> cache,
    PermissionContext ctx
  ) throws HubPermissionException, HubRuntimeException
  {
    final EnumSet<DeploymentChannel> channels;
    if (cache.containsKey (collectionName)) {
      channels = cache.get (collectionName);
    } else {
      channels =
        deploymentService.getEnforcedChannelsForCollection (
          collectionName, ctx
         );
      cache.put (collectionName, channels);
    }

    return channels;
  }

  /**
   * Only Integration data sources are handled: the latest operations are compared with the
   * snapshot's rulebase, new ones created, retained ones linked to this version, and retired ones
   * retired.
   */
  private void createDeploymentVersionOperations 
  (
    String deploymentName, int versionNumber, 
    DeploymentVersionData versionData,
    PermissionContext ctx
  ) 
    throws HubPermissionException, HubRuntimeException
  {
    if (DataServiceType.usesProtocol(DataServiceProtocol.Integration, versionData.dataSourceType)) {    
      final List<Operation> existingOperations = 
        operationService.findLatestOperationsForDeployment(deploymentName, ctx);   
      
      try {
        SnapshotView snapshotView = new SnapshotView(versionData.snapshotData);
        DeploymentVersionOperationSet operationSet = DeploymentVersionOperationSet.load(
          deploymentName, existingOperations, snapshotView.getCompiledRulebaseBuffer()
        );
        
        if (operationSet.hasNewOperations()) {
          operationService.createDeploymentVersionOperations(
            deploymentName, versionNumber, operationSet.getNewOperations(), ctx
          );
        }
        
        if (operationSet.hasRetainedOperations()) {
          operationService.createDeploymentVersionOperationLinks(
            deploymentName, versionNumber, operationSet.getRetainedOperationIds(), ctx
          );
        }
        
        if (operationSet.hasRetiredOperations()) {
          operationService.retireOperations(
            operationSet.getRetiredOperationIds(), ctx
          );
        }
        
      } catch (IOException ex) {
        // A snapshot that cannot be read is reported as HubRuntimeException, which callers turn
        // into their own REST errors.
        throw new HubRuntimeException(
          "Failed to read mapping information from snapshot",
           ex
        );
      }
    }
  }
  
  /**
   * Only activations that include INTERVIEW_SERVICE are checked; the stored snapshot's interview
   * rulebase is loaded and each entity's upload settings inspected.
   */
  public static void validateRulebaseForActivation(
      DeploymentVersion version,
      Set<DeploymentChannel> activations,
      PermissionContext ctx) {

    if (activations.contains(DeploymentChannel.INTERVIEW_SERVICE)) {
      DeploymentService deployService = ServiceLocator.getInstance().getDeploymentService();

      ByteBuffer projectSnapshot = deployService.getDeploymentSnapshot(version, ctx);

      byte[] rulebaseData = ServiceLocator.getInstance()._getRulebaseDAO().getInterviewFromProjectData(projectSnapshot.array());
      Rulebase rb = Rulebase.getRulebase(new ByteBufferInputStream(ByteBuffer.wrap(rulebaseData)));

      // An entity with two upload groups, or a group with a maximum file count above zero or a
      // mapping file prefix, makes the activation throw DeploymentUnsupportedException.
      for (Entity ent : rb.getEntities()) {
        if (ent.getUploadGroups().size() > 1) {
          throw new DeploymentUnsupportedException(
            new LocalizableMessage(
              "Multiple uploads per entity are not supported for the Interview Service."
            )
          );
        } else {
          for (UploadGroup group : ent.getUploadGroups()) {
            if (group.getMaximumFiles() > 0) {
              throw new DeploymentUnsupportedException(
                new LocalizableMessage(
                  "Maximum file restrictions for uploads are not supported for the Interview Service."
                )
              );
            }
            if (group.getMappingFilePrefix() != null) {
              throw new DeploymentUnsupportedException(
                new LocalizableMessage(
                  "Upload file prefixes are not supported for the Interview Service."
                )
              );
            }
          }
        }
      }
    }
  }
  
  static {    
    // Built once at class load; the set is unmodifiable, so request handling can only read it.
    settableDataSources = Collections.unmodifiableSet (
        new HashSet<> (
            Arrays.asList (DataServiceType.GENERIC_PROVIDER,
                           DataServiceType.INTEGRATION_CLOUD
                           )
            )
        );

  }
}
