/*
 * Manages deployments and their versions: it stores uploaded snapshot bytes as new versions,
 * activates or deactivates a chosen version on channels, serves versions, snapshots and rulebases,
 * deletes deployments and versions, and keeps per-collection channel settings. Most public methods
 * assert a general permission and then a per-target check against the deployment's collections.
 * Activation, compatibility-mode and collection changes are mirrored to memcachedDAO when it is
 * enabled and pushed through runtimeConfigurationService when one is set. Snapshots are
 * virus-scanned asynchronously through clamdDAO, and data-service details of versions never
 * inspected are filled in lazily on read.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.clamav.StreamResponse;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.InvalidCollectionsException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.exception.ProjectTooLargeException;
import com.oracle.determinations.hub.exception.SnapshotNotFoundException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceProtocol;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RuleElementSet;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SnapshotMappingInfo;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.PolicyModelSecurity;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.storage.ClamdDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.hub.storage.RuleElementStatisticsDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.EndpointMap;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.localization.LocalizableMessage;

import static com.oracle.determinations.hub.service.SecuredOperation.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentServiceImpl implements DeploymentService {

  private static final Logger log = LogManager.getLogger(DeploymentServiceImpl.class);
  /**
   * Upper bound on the length of the timestamped name built by deleteDeployment; nothing else in
   * this class reads it.
   */
  private static final int MAX_DEPLOYMENT_NAME = 127;

  private final DeploymentDAO deploymentDAO;
  private final UserDAO userDAO;
  private final HubCollectionDAO hubCollectionDAO;
  private final RulebaseDAO rulebaseDAO;
  private final SnapshotDAO snapshotDAO;
  private final MemcachedDAO memcachedDAO;
  private final ConfigPropertyService propertyService;
  private final DataServiceDAO dataServiceDAO;
  private final ClamdDAO clamdDAO;
  private final RuleElementStatisticsDAO ruleElementStatsDAO;
  private final OperationDAO operationDAO;

  /**
   * All permission assertions, per-target checks and collection filters in this class go through
   * this service.
   */
  private final PermissionService permissionService;
  /**
   * May be null: each call to pushUpdatedDeployments below is guarded by a null check, so the
   * class also works without it.
   */
  private final RuntimeConfigurationService runtimeConfigurationService;

  /**
   * The rulebase DAO arrives as repositoryDAO and is stored in rulebaseDAO; every collaborator is
   * kept in a final field and none is checked for null here.
   */
  public DeploymentServiceImpl(DeploymentDAO deploymentDAO, UserDAO userDAO, HubCollectionDAO hubCollectionDAO,
      RulebaseDAO repositoryDAO, SnapshotDAO snapshotDAO,  MemcachedDAO memcachedDAO,
      ConfigPropertyService propertyService, DataServiceDAO dataServiceDAO, ClamdDAO clamdDAO,
      OperationDAO operationDAO, RuleElementStatisticsDAO ruleElementStatsDAO,
      PermissionService permissionService, RuntimeConfigurationService runtimeConfigurationService) {

    this.deploymentDAO = deploymentDAO;
    this.userDAO = userDAO;
    this.hubCollectionDAO = hubCollectionDAO;
    this.rulebaseDAO = repositoryDAO;
    this.snapshotDAO = snapshotDAO;
    this.memcachedDAO = memcachedDAO;
    this.propertyService = propertyService;
    this.dataServiceDAO = dataServiceDAO;
    this.clamdDAO = clamdDAO;
    this.ruleElementStatsDAO = ruleElementStatsDAO;
    this.operationDAO = operationDAO;

    this.permissionService = permissionService;
    this.runtimeConfigurationService = runtimeConfigurationService;
  }

  /**
   * Creates a deployment version optionally with an associated snapshot.
   */
  @Override
  public DeploymentVersion createDeploymentVersion(String projectName, String projectDescription,
      String opaVersion, String versionDescription, Collection<String> collNames,
      ByteBuffer snapshotData, String mappingType, DataService dataService, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {

    // The general permission is asserted before anything is read; the requested collection names
    // are then narrowed to those the user may create snapshots in, and an empty result is rejected
    // further down.
    permissionService.assertPermission(ctx, CREATE_DEPLOYMENT_SNAPSHOT);
    Set<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, CREATE_DEPLOYMENT_SNAPSHOT, collNames);

    int maxDeploymentSize = propertyService._getDeploymentMaxSize();

    Future<StreamResponse> clamAVResponse = null;
    SnapshotView snapshot = null;
    if ((snapshotData != null)) {
      // limit() is the index one past the last readable byte, so for a buffer at position 0 it is
      // the byte count: 5,000,001 bytes against a configured maximum of 5,000,000 is refused
      // before any parsing.
      if (snapshotData.limit() > maxDeploymentSize) {
        throw new ProjectTooLargeException(
            "Deployment data is too large, must be no greater than the configured size", snapshotData.limit(),
            maxDeploymentSize);
      }
      // Parsing into a SnapshotView and validating both run before any storage write, so a
      // malformed snapshot fails with HubStorageException and leaves nothing stored.
      try {
        snapshot = new SnapshotView(snapshotData);
        PolicyModelSecurity.validateSnapshot(snapshotData);
      } catch (IOException ex) {
        throw new HubStorageException("Unable to validate snapshot.", ex);
      }

      if (clamdDAO.isEnabled()) {
        // The scan reads a duplicate, which shares the bytes but has its own position, so scanning
        // does not move the position of snapshotData that createVersion and later steps read. The
        // Future is only collected in createSnapshotMeta, so the scan can run while the storage
        // work in between proceeds.
        ByteBuffer clamBuffer = snapshotData.duplicate();
        clamAVResponse = clamdDAO.scanBufferAsync(clamBuffer);
      }
    }

    // Set the snapshot dates, creator and project
    Date snapshotDate = new Date();

    // The version is built in memory first; it is not written until createVersion and is finalised
    // by commitVersion at the end.
    DeploymentVersion deploymentVersion = new DeploymentVersion();
    deploymentVersion.setOpaVersion(opaVersion); // version of OPA used to create the snapshot
    deploymentVersion.setDescription(versionDescription);

    deploymentVersion.setActivatable(true);
    deploymentVersion.setMappingType(mappingType);
    deploymentVersion.setSnapshotDate(snapshotDate);

    // Checked before any write, so an empty permitted collection set stores nothing. The check
    // also applies to an existing deployment, although that branch later replaces the set with the
    // deployment's own collections.
    if (filteredCollections.isEmpty()) {
      throw new HubPermissionException(new LocalizableMessage("Cannot create a deployment without a workspace."),
          false);
    }
    
    // Set data service details.
    Integer dataServiceId = dataService != null ? dataService.getId() : null;
    String dataServiceName = dataService != null ? dataService.getName() : null;
    DataServiceType dataServiceType = dataService != null ? dataService.getType() : null;

    // Looked up by name; null means the name is new and the branch near the end creates the
    // deployment.
    Deployment deployment = deploymentDAO.findDeployment(projectName);

    // Without a given connection, keep the integration connection of the latest version.
    if (DataServiceType.usesProtocol(DataServiceProtocol.Integration, mappingType)) {
      // Null for a new deployment, which also rules out the carry-over below.
      DeploymentVersion latestVersion = deployment != null ? deploymentDAO.getLatestDeploymentVersion(deployment.getIdentity()) : null;

      // If the caller passed no data service and the latest stored version also used integration
      // mapping, its connection id, name and type carry over. Example: version 4 used connection
      // 12 and version 5 is uploaded with integration mapping and no dataService, so version 5
      // also gets connection 12.
      if (dataService == null && latestVersion != null &&
          DataServiceType.usesProtocol(DataServiceProtocol.Integration, latestVersion.getMappingType())) {
        dataServiceId = latestVersion.getDataServiceId();
        dataServiceName = latestVersion.getDataServiceName();
        dataServiceType = latestVersion.getDataServiceType();
      }
    }

    deploymentVersion.setDataServiceId(dataServiceId);
    deploymentVersion.setDataServiceName(dataServiceName);
    deploymentVersion.setDataServiceType(dataServiceType);
    
    if (snapshot != null) {
      snapshot.getModuleMetadataDefinition();
    }
    // The used flag follows only the final id: null gives DATA_SERVICE_USED_FALSE, and since
    // neither value is UNKNOWN this version never needs the lazy inspection in
    // updateDataServiceInfo.
    deploymentVersion.setDataServiceUsed(
        (dataServiceId == null) ? DeploymentVersion.DATA_SERVICE_USED_FALSE : DeploymentVersion.DATA_SERVICE_USED_TRUE
    );

    // Normalise userName and assign creator
    String userName = normaliseUserName(ctx.getUserRoles().getUserName());
    // Creator names are stored lower-cased by normaliseUserName.
    deploymentVersion.setCreatorUserName(userName);
    final int projectId;
    // For a new deployment whose name is already taken, numeric suffixes from 2 upward are tried
    // until one is free: with "Tax" and "Tax2" taken the deployment is inserted as "Tax3". The
    // permitted collections are then attached to the new id.
    if (deployment == null) {
      // New deployment
      if (null != deploymentDAO.findDeployment(projectName)) {
        // Deployment name exists, append number
        int nextIndex = 2;
        while (null != deploymentDAO.findDeployment(projectName + nextIndex)) {
          nextIndex++;
        }
        projectName = (projectName + nextIndex);
      }
      projectId = deploymentDAO.insertDeployment(projectName, projectDescription);
      hubCollectionDAO.setCollectionsForDeploymentId(projectId, filteredCollections);
    }
    else {
      // Existing deployment
      projectId = deployment.getIdentity();
      // An existing deployment keeps its stored collections; the requested ones are ignored, as is
      // projectDescription, and the version is labelled with the deployment's collections.
      filteredCollections = deployment.getCollectionNames(); // can't change collection
    }

    deploymentVersion.setDeploymentId(projectId);
    // Stores the version with its snapshot bytes; the version id read by the statistics step and
    // the snapshot id read by createSnapshotMeta are taken from the version after this call.
    deploymentDAO.createVersion(deploymentVersion, snapshotData);
    // Names are set from the set already in hand rather than re-read from storage; the helper
    // copies them into a sorted TreeSet.
    augmentVersionWithCollections(deploymentVersion, filteredCollections);

    // When a connection is attached, its last-update time is bumped and, with memcachedDAO
    // enabled, a data-service metadata change message is sent asynchronously.
    if (deploymentVersion.getDataServiceId() != null) {
      dataServiceDAO.updateDataServiceLastUpdate(deploymentVersion.getDataServiceId());
      if (memcachedDAO.isEnabled()) {
        memcachedDAO.sendDataServiceMetaChangeMessageAsync();
      }
    }

    // Statistics and snapshot metadata are produced only when bytes were uploaded.
    // createSnapshotMeta waits for the scan started earlier; a FOUND result is stored through
    // updateSnapshot and then thrown as VirusDetectedException, before commitVersion, so such a
    // version is not committed by this method.
    if (snapshotData != null) {
      createRuleElementStatistics(deploymentVersion, snapshotData);

      SnapshotMeta snapshotMeta = createSnapshotMeta(deploymentVersion, snapshotData, clamAVResponse);
      deploymentVersion.setSnapshotMeta(snapshotMeta);
      snapshotDAO.updateSnapshot(snapshotMeta);

      if (snapshotMeta != null && snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
        throw new VirusDetectedException(snapshotMeta.getScanMessage());
      }
    }

    // Commit is the last storage step; any exception thrown above leaves it undone.
    deploymentDAO.commitVersion(deploymentVersion);
    return deploymentVersion;
  }

  /**
   * Parses the snapshot a second time to reach the compiled rulebase, loads its rule elements and
   * stores statistics keyed by deployment id and version id; it runs after createVersion, whose
   * version id it reads. IO failures while parsing surface as HubServiceException.
   */
  private void createRuleElementStatistics(DeploymentVersion deploymentVersion, ByteBuffer snapshotData)
      throws HubRuntimeException {
    try {
      SnapshotView snapshotView = new SnapshotView(snapshotData);
      RuleElementSet ruleElementSet = RuleElementSet.load(snapshotView.getCompiledRulebaseBuffer());
      ruleElementStatsDAO.createRuleElementStatistics(deploymentVersion.getDeploymentId(),
          deploymentVersion.getId(), ruleElementSet);
    } catch (IOException ex) {
      throw new HubServiceException("IO exception while parsing rule element set", ex);
    }
  }

  /**
   * Byte-array form of the same operation: it wraps the array without copying and passes a null
   * project description. A null array makes ByteBuffer.wrap throw NullPointerException, so this
   * form always needs snapshot bytes.
   */
  public DeploymentVersion createDeploymentVersion(String projectName, String opaVersion,
      String description, Collection<String> collNames, byte[] snapshotData, String mappingType,
      DataService dataService, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {

    return createDeploymentVersion(projectName, null, opaVersion, description, collNames,
        ByteBuffer.wrap(snapshotData), mappingType, dataService, ctx);
  }

  @Override
  public void activateDeployment(String projectName, int versionId, Set<DeploymentChannel> activeChannels,
      PermissionContext ctx) throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException {

    // Feature flags are read up front; they decide below whether the interview service channel may
    // be used.
    HubFeatureSet hubFeatures = propertyService._getHubFeatureSet();

    permissionService.assertPermission(ctx, ACTIVATE_DEPLOYMENT);
    
    // The deployment is found through this version's deployment id.
    DeploymentVersion activateVersion = deploymentDAO.getDeploymentVersionById(versionId);
    if (activateVersion == null) {
      throw new SnapshotNotFoundException("Could not find snapshot", versionId);
    }

    // An empty channel set means deactivation: the whole deployment is deactivated through
    // deactivateDeployment, with its own permission checks, and nothing below runs.
    if (activeChannels.isEmpty()) {
      deactivateDeployment(activateVersion.getDeploymentId(), ctx);
      return;
    }

    // Collection names are loaded onto the version first so the per-target check that follows sees
    // the version's collections.
    augmentVersionWithCollections(activateVersion);
    permissionService.assertPermissionForTarget(ctx, ACTIVATE_DEPLOYMENT, activateVersion);

    // EMBEDJS is rejected outright, and INTERVIEW_SERVICE passes only when the hub feature set
    // enables it.
    if (activeChannels.contains(DeploymentChannel.EMBEDJS)) {
      throw new HubRuntimeException("JavaScript Embeddable Models is not available");
    }

    // Validate channels
    if (activeChannels.contains(DeploymentChannel.INTERVIEW_SERVICE) && !hubFeatures.isEnabledInterviewService()) {
      throw new HubRuntimeException("Interview Service is not enabled");
    }
    
    // Refuses versions whose activatable flag is off.
    if (!activateVersion.isActivatable()) {
      throw new HubRuntimeException("Snapshot is not deployable");
    }

    int deploymentId = activateVersion.getDeploymentId();

    Deployment deployment = deploymentDAO.findDeployment(deploymentId);
    if (deployment == null) {
      throw new HubRuntimeException("No matching deployment found for id " + versionId);
    }

    // Inspects the version's snapshot for data-service details if they are still unknown.
    updateDataServiceInfo(deployment.getIdentity(), activateVersion);

    // The activation limit is checked on the change only: the count for the new channel set minus
    // the count already held. Example: 1 existing activation and a new set counting 2 send a delta
    // of 1; moving to fewer channels gives 0 or less and the limit check is skipped.
    boolean wasActivated = deployment.isActivated();
    int existingActivations = deployment.getActivationCount();
    int updatedActivations = Deployment.getActivationCountForChannels(activeChannels);
    validateMaxActiveDeployments(updatedActivations - existingActivations);

    String userName = ctx.getUserRoles().getUserName();

    // Both validations run before activateDeployment writes anything, so a connection without
    // access to the deployment's collections, or channels differing from a collection's enforced
    // set, leave the activation unchanged.
    validateDeploymentCollectionsForVersion(activateVersion);
    validateDeploymentChannelsForVersion(activateVersion, activeChannels);

    deploymentDAO.activateDeployment(deploymentId, versionId, userName, activeChannels);

    boolean compatModeChanged = false;
    // If previous compatibility mode was set, but the deployment cannot use compatibility mode, revert to defaults.
    if (deployment.getCompatibilityMode() == CompatibilityType.PREVIOUS && !activateVersion.canUseCompatibilityMode()) {
      deploymentDAO.updateDeploymentLegacyMode(deployment.getIdentity(), CompatibilityType.LATEST);
      compatModeChanged = true;
    }

    // Update memcached
    if (memcachedDAO.isEnabled()) {
      // The cache first receives the full list of activated interview versions; then an updated
      // message is sent if the deployment was active before this call, otherwise an added message.
      memcachedDAO.setInterviewDeploymentVersions(deploymentDAO
          .getAllActivatedInterviewRulebaseVersions());

      if (wasActivated) {
        memcachedDAO.sendRulebaseUpdatedMessageAsync();
      }
      else {
        memcachedDAO.sendRulebaseAddedMessageAsync();
      }

      if (compatModeChanged) {
        // The compatibility set is rebuilt from storage as a whole, then a compatibility message
        // follows.
        Set<String> compatRulebases = deploymentDAO.getAllActivatedCompatibilityDeployments();
        memcachedDAO.setCompatibilityDeployments(new EndpointMap(compatRulebases));
        memcachedDAO.sendRulebaseCompatibilityMessageAsync();
      }
    }
    // Push updated deployments
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDeployments();
    }
  }

  /**
   * For each of the deployment's collections that enforces channels, the requested set must equal
   * the enforced set exactly, so a subset or a superset both fail. A collection with no enforced
   * set (null) imposes nothing, and a deployment with no collections cannot be activated.
   */
  private void validateDeploymentChannelsForVersion(DeploymentVersion version, Set<DeploymentChannel> activeChannels)
      throws HubRuntimeException {

    List<HubCollection> collections = hubCollectionDAO.getCollectionsByDeploymentId(version.getDeploymentId(), true);
    
    if (collections.isEmpty()) {
      throw new HubRuntimeException("Deployment cannot be activated as it isn't associated with any collections");
    }
    
    for (HubCollection coll : collections) {
      EnumSet<DeploymentChannel> enforcedChannels = deploymentDAO.getEnforcedChannelsForCollection(coll.getName());
      
      if (enforcedChannels == null) {
        continue;
      }
      else if (!enforcedChannels.equals(activeChannels)) {
        // Builds the list shown in the error in EnumSet iteration order, naming the two service
        // channels webserviceInterview and webserviceAssess and the rest by toString. The length
        // test skips the separator before the first entry, when the builder holds only "["; a lone
        // INTERVIEW_SERVICE gives "[webserviceInterview]".
        StringBuilder sb = new StringBuilder("[");
  
        for (DeploymentChannel c : enforcedChannels) {
          if (sb.length() > 1) {
            sb.append(", ");
          }
  
          if (c == DeploymentChannel.INTERVIEW_SERVICE) {
            sb.append("webserviceInterview");
          }
          else if (c == DeploymentChannel.ASSESS_SERVICES) {
            sb.append("webserviceAssess");
          }
          else {
            sb.append(c.toString());
          }
        }
  
        sb.append(']');
  
        throw new HubRuntimeException("Deployment channels are enforced, but the specified channels do not match enforced list: " + sb.toString());
      }
    }
  }

  /**
   * Reloads the version's collections from storage by its deployment id and sets their names on
   * it; a null version is left alone, and storage failures are rethrown as HubServiceException
   * with the original as cause.
   */
  private void augmentVersionWithCollections(DeploymentVersion version)
      throws HubServiceException, HubPermissionException {
    if (version != null) {
      try {
        int deploymentId = version.getDeploymentId();
        List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDeploymentId(deploymentId, true);
        version.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
      }
      catch (HubStorageException e) {
        throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
      }
    }
  }

  /**
   * For callers that already hold the names: copies them into a TreeSet, so the version gets its
   * own sorted set and later changes to the caller's set do not reach it. A null version is left
   * alone.
   */
  private void augmentVersionWithCollections(DeploymentVersion version, Set<String> collectionNames) {
    if (version != null) {
      SortedSet<String> names = new TreeSet<String>(collectionNames);
      version.setCollectionNames(names);
    }
  }
  
  /**
   * Builds a MockHubCollectionMember holding just the deployment id and its collection names,
   * which deactivation, deletion and collection assignment pass to per-target permission checks
   * without loading the whole deployment.
   */
  private HubCollectionMember mockDeploymentWithCollections(int deploymentId)
      throws HubServiceException {
    try {
      List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDeploymentId(deploymentId, true);
      Set<String> collectionNames = HubCollection.namesFromHubCollections(hubCollections);
      return new MockHubCollectionMember<Integer>(deploymentId, collectionNames);
    }
    catch (HubStorageException e) {
      throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
    }
  }

  @Override
  public void validateMaxActiveDeployments(int activationDelta)
      throws HubStorageException, MaximumActivactionsExceededException {
    // Only a positive delta is checked, and a configured maximum of zero or less means no limit.
    // Example: maximum 10 with 9 current activations and delta 2 gives 11, which is logged and
    // refused; delta 1 gives 10 and passes. HubStorageException passes through unchanged and any
    // other HubRuntimeException is rewrapped as HubStorageException.
    if (activationDelta > 0) {
      try {
        int maxActiveDeployments = propertyService._getMaximumActionDeployments();
        if (maxActiveDeployments > 0) {
          int currentActivactions = deploymentDAO.getNumberOfActivations();

          int newActiveDeployments = currentActivactions + activationDelta;
          if (newActiveDeployments > maxActiveDeployments) {
            log.warn("Cannot activate deployment. Maximum activations of "
                + maxActiveDeployments + " would be exceeded");
            throw new MaximumActivactionsExceededException(maxActiveDeployments);
          }
        }
      }
      catch (HubStorageException e) {
        throw e;
      }
      catch (HubRuntimeException e) {
        throw new HubStorageException(e.getMessage(), e);
      }
    }
  }

  /**
   * Deactivates whichever version is currently active, found from the deployment; an inactive
   * deployment is a no-op after the existence check. The current user's name is handed on as the
   * user identifier of the four-argument form.
   */
  @Override
  public void deactivateDeployment(int deploymentId, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, DEACTIVATE_DEPLOYMENT);
    String userName = ctx.getUserRoles().getUserName();
    Deployment d = deploymentDAO.findDeployment(deploymentId);
    if (d == null) {
      throw new ProjectNotFoundException("Could not find deployment", Integer.toString(deploymentId));
    }
    if (d.isActivated()) {
      deactivateDeployment(deploymentId, d.getActivatedVersionId(), userName, ctx);
    }
  }

  /**
   * Asserts the permission again, resolves the user identifier to an authentication entity, and
   * checks the deployment's collections before deactivating. Compatibility mode is reset to LATEST
   * unconditionally, and with the cache enabled the interview versions and compatibility set are
   * rebuilt before the compatibility and removed messages are sent.
   */
  @Override
  public void deactivateDeployment(int deploymentId, int versionId, String userId,
  PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    log.debug("Deactivate deployment (ID: " + deploymentId + ") operation called.");
    permissionService.assertPermission(ctx, DEACTIVATE_DEPLOYMENT);

    AuthenticationEntity authEntity = userDAO.getAuthEntityByIdentifier(userId);
    if (authEntity == null) {
      throw new UserNotFoundException("No user found with the given name", userId);
    }

    HubCollectionMember deployment = mockDeploymentWithCollections(deploymentId);
    permissionService.assertPermissionForTarget(ctx, DEACTIVATE_DEPLOYMENT, deployment);
    deploymentDAO.deactivateDeployment(deploymentId, versionId, authEntity.getIdentifier());

    // Reset compatibility mode to the latest version.
    deploymentDAO.updateDeploymentLegacyMode(deploymentId, CompatibilityType.LATEST);

    if (memcachedDAO.isEnabled()) {
      memcachedDAO.setInterviewDeploymentVersions(deploymentDAO
          .getAllActivatedInterviewRulebaseVersions());
      Set<String> compatRulebases = deploymentDAO.getAllActivatedCompatibilityDeployments();
      memcachedDAO.setCompatibilityDeployments(new EndpointMap(compatRulebases));
      memcachedDAO.sendRulebaseCompatibilityMessageAsync();
      memcachedDAO.sendRulebaseRemovedMessageAsync();
    }
    // Push updated deployments
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDeployments();
    }
  }

  /**
   * Lower-cases using the default locale, as String.toLowerCase() does; a null name throws
   * NullPointerException.
   */
  private static String normaliseUserName(String userName) {
    return userName.toLowerCase();
  }

  /**
   * Looks up by deployment id and per-deployment version number, not by version id; the per-target
   * check needs the collection names loaded just before it, and data-service details are inspected
   * lazily afterwards.
   */
  @Override
  public DeploymentVersion getDeploymentVersion(int deploymentId, int deploymentVersionNo, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {

    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_DETAIL);
    DeploymentVersion deploymentVersion = deploymentDAO.getDeploymentVersionByNumber(deploymentId, deploymentVersionNo);
    if (deploymentVersion == null) {
      throw new SnapshotNotFoundException("Could not find snapshot", deploymentVersionNo);
    }
    augmentVersionWithCollections(deploymentVersion);
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deploymentVersion);
    updateDataServiceInfo(deploymentId, deploymentVersion);
    return deploymentVersion;
  }

  /**
   * Acts only on versions whose data-service use is still UNKNOWN: reads the stored snapshot,
   * takes the mapping type and data-source name from the compiled rulebase, resolves that name to
   * a connection id and stores all three with a used flag derived from the id. Only the stored
   * record is written; the passed version's fields are read, not set. Any IOException or
   * RuntimeException is swallowed, leaving the record UNKNOWN so a later read tries again.
   */
  private void updateDataServiceInfo(int deploymentId, DeploymentVersion deploymentVersion) throws HubStorageException {
    if (deploymentVersion != null && deploymentVersion.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_UNKNOWN) {
      try {
        // Update versions which haven't been inspected yet
        byte[] snapshotData = snapshotDAO.getBySnapshotId(deploymentVersion.getSnapshotId());
        SnapshotView snapshotView = new SnapshotView(snapshotData);

        SnapshotMappingInfo mappingInfo = SnapshotMappingInfo.findRulebaseMappings(snapshotView.getCompiledRulebaseContainer());
        String mappingType = null;
        String dataSourceName = null;
        Integer dataServiceId = null;

        if (mappingInfo != null) {
          mappingType = mappingInfo.getMappingType();

          if (mappingInfo.hasDataSourceName()) {
            dataSourceName = mappingInfo.getDataSourceName();
            // A name with no matching connection leaves the id null, so the version is stored as
            // not using a data service even though its mapping names a data source.
            DataService ds = dataServiceDAO.getByName(dataSourceName);
            if (ds != null) {
              dataServiceId = ds.getId();
            }
          }
        }

        deploymentDAO.updateDataServiceInfo(
            deploymentVersion.getId(), mappingType, dataServiceId, (dataServiceId == null) ? DeploymentVersion.DATA_SERVICE_USED_FALSE : DeploymentVersion.DATA_SERVICE_USED_TRUE
        );
      } catch (IOException|RuntimeException e) {
        // disregard any issues trying to read from snapshot
      }
    }
  }

  /**
   * The mobile check applies only when the deployment is mobile-activated and the user holds the
   * mobile permission; otherwise the detail permission is checked against the deployment. The
   * result is null when no activated version is recorded.
   */
  @Override
  public DeploymentVersion getActivatedDeploymentVersion(String deploymentName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    Deployment deployment = deploymentDAO.findDeployment(deploymentName);

    boolean allowedForMobile = (deployment != null) && deployment.isMobileActivated() &&
        permissionService.hasPermission(ctx, VIEW_MOBILE_DEPLOYMENT);
    if (allowedForMobile) {
      permissionService.assertPermissionForTarget(ctx, VIEW_MOBILE_DEPLOYMENT, deployment);
    }
    else {
      permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
    }

    DeploymentVersion version = null;
    if (deployment != null && deployment.getActivatedVersionId() != null) {
      version = deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
      augmentVersionWithCollections(version, deployment.getCollectionNames());

      updateDataServiceInfo(deployment.getIdentity(), version);
    }
    return version;
  }

  @Override
  public Map<String, Integer> getActivatedDeploymentVersions(Collection<Deployment> deployments, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {

    // The general check depends on whether the context is mobile, while each deployment is then
    // checked on its own, so one failing its per-target check is left out of the map instead of
    // failing the call. The map goes from deployment name to activated version number; deployments
    // with nothing activated are also absent.
    if (ctx.isMobileContext()) {
      permissionService.assertPermission(ctx, VIEW_MOBILE_DEPLOYMENT);
    }
    else {
      permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_DETAIL);
    }

    Map<String, Integer> versions = new HashMap<String, Integer>(deployments.size());

    for (Deployment deployment : deployments) {
      boolean allowedForMobile = (deployment != null) && deployment.isMobileActivated() &&
          permissionService.hasPermission(ctx, VIEW_MOBILE_DEPLOYMENT);
      boolean collectionOk;
      if (allowedForMobile) {
        collectionOk = permissionService.hasPermissionForTarget(ctx, VIEW_MOBILE_DEPLOYMENT, deployment);
      }
      else {
        collectionOk = permissionService.hasPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
      }

      if (!collectionOk) {
        continue;
      }

      if (deployment != null && deployment.getActivatedVersionId() != null) {
        DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
        augmentVersionWithCollections(version, deployment.getCollectionNames());

        updateDataServiceInfo(deployment.getIdentity(), version);
        versions.put(deployment.getName(), version.getDeploymentVersion());
      }
    }

    return versions;
  }

  /**
   * A stored UNKNOWN, ERROR or UNAVAILABLE status triggers a fresh scan when the scanner is
   * enabled and bytes exist; other stored statuses are used as they are. A fresh FOUND marks the
   * version unactivatable under the current user's name, and any FOUND, fresh or stored, is thrown
   * as VirusDetectedException instead of returning the bytes.
   */
  @Override
  public ByteBuffer getDeploymentSnapshot(DeploymentVersion deploymentVersion, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_SNAPSHOT, deploymentVersion);
    int snapshotId = deploymentVersion.getSnapshotId();
    byte[] snapshotData = snapshotDAO.getBySnapshotId(snapshotId);
    SnapshotMeta snapshotMeta = snapshotDAO.getSnapshotMetadataById(snapshotId);
    ByteBuffer snapshotBuffer = (snapshotData == null) ? null : ByteBuffer.wrap(snapshotData);

    if (snapshotMeta != null) {
      switch (snapshotMeta.getScanStatus()) {
        case UNKNOWN:
        case ERROR:
        case UNAVAILABLE:
          if (clamdDAO.isEnabled() && snapshotBuffer != null) {
            // The scanner gets a duplicate and createSnapshotMeta hashes another duplicate, so the
            // returned buffer's position stays at zero as wrap left it.
            Future<StreamResponse> clamAVResponse = clamdDAO.scanBufferAsync(snapshotBuffer.duplicate());
            snapshotMeta = createSnapshotMeta(deploymentVersion, snapshotBuffer, clamAVResponse);
            snapshotDAO.updateSnapshot(snapshotMeta);

            if (snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
              String userName = ctx.getUserRoles().getUserName();
              deploymentDAO.makeUnactivatable(deploymentVersion, userName);
            }
          }
          break;
      }
    }

    if (snapshotMeta != null && snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
      throw new VirusDetectedException(snapshotMeta.getScanMessage());
    }

    return snapshotBuffer;
  }

  @Override
  public List<Deployment> getAllDeploymentSummaries(PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // All deployments are read in name order and then filtered per target, so the result can be
    // shorter than the stored list.
    permissionService.assertPermission(ctx, LIST_DEPLOYMENTS);
    List<Deployment> deployments = deploymentDAO.getDeploymentsSortedByName();
    return permissionService.filterByPermission(ctx, LIST_DEPLOYMENTS, deployments);
  }

  @Override
  public List<Deployment> getMobileDeploymentSummaries(PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // Keeps only mobile-activated deployments, in name order, before the per-target filter.
    permissionService.assertPermission(ctx, LIST_MOBILE_DEPLOYMENTS);
    List<Deployment> deployments = new ArrayList<Deployment>();
    for (Deployment d: deploymentDAO.getDeploymentsSortedByName()) {
      if (d.isMobileActivated()) {
        deployments.add(d);
      }
    }
    return permissionService.filterByPermission(ctx, LIST_MOBILE_DEPLOYMENTS, deployments);
  }

  @Override
  public void populateDeploymentActivationHistory(Deployment deployment)
      throws HubPermissionException, HubStorageException {
    // Loads the whole history, passing -1 for offset and limit as populateDeploymentVersions does
    // when no pagination is given; no permission is checked here.
    List<DeploymentActivation> activations = deploymentDAO.getActivationHistory(
        deployment.getIdentity(), -1, -1);
    deployment.setActivationHistory(activations);
  }

  @Override
  public void populateDeploymentVersions(Deployment deployment)
      throws HubRuntimeException, HubPermissionException {
    populateDeploymentVersions(deployment, null);
  }

  private void populateDeploymentVersions(Deployment deployment, PaginationInfo paginationInfo)
      throws HubRuntimeException, HubPermissionException {
    // Without pagination, offset and limit stay -1. With it, the total count is stored on
    // paginationInfo and pages count from 1: page 3 with page size 20 gives offset 40 and limit
    // 20.
    int offset = -1;
    int limit = -1;
    if (paginationInfo != null) {
      // snapshot count retrieved from database for provided deployment id
      int snapShotsCount = deploymentDAO.getDeploymentVersionCount(
          deployment.getIdentity());
      paginationInfo.setTotalRows(snapShotsCount);
      offset = (paginationInfo.getCurrentPageNo() - 1) * paginationInfo.getPageSize();
      limit = paginationInfo.getPageSize();
    }
    List<DeploymentVersion> versions = deploymentDAO.getDeploymentVersions(
        deployment.getIdentity(), offset, limit);
    Set<String> collectionNames = deployment.getCollectionNames();
    // Each loaded version gets the deployment's collection names and the lazy data-service
    // inspection.
    for (DeploymentVersion v : versions) {
      augmentVersionWithCollections(v, collectionNames);
      updateDataServiceInfo(deployment.getIdentity(), v);
    }
    deployment.setVersions(versions);
  }

  @Override
  public RulebaseData getActivatedRulebase(String projectName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // The rulebase is fetched before the permission check. The mobile download permission is used
    // only for a rulebase activated for mobile when the user holds that permission; otherwise the
    // snapshot-view permission is checked against the deployment found under the same name.
    RulebaseData rulebase = rulebaseDAO.getActivatedRulebaseByDeploymentName(projectName, true);
    Deployment deployment = deploymentDAO.findDeployment(projectName);
    boolean isPermittedForMobile = (rulebase != null) && rulebase.isActivatedForMobile() && permissionService.hasPermission(ctx, DOWNLOAD_MOBILE_DEPLOYMENT);
    if (isPermittedForMobile) {
      permissionService.assertPermissionForTarget(ctx, DOWNLOAD_MOBILE_DEPLOYMENT, deployment);
    }
    else {
      permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_SNAPSHOT, deployment);
    }
    return rulebase;
  }

  @Override
  public RulebaseData getRulebase(String deploymentName, int deploymentVersion, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // Same permission choice as getActivatedRulebase, but for a given version number of the named
    // deployment.
    RulebaseData data = rulebaseDAO.getRulebaseVersionIfActivatable(deploymentName, deploymentVersion);
    Deployment deployment = deploymentDAO.findDeployment(deploymentName);
    boolean isPermittedForMobile = (data != null) && data.isActivatedForMobile() && permissionService.hasPermission(ctx, DOWNLOAD_MOBILE_DEPLOYMENT);
    if (isPermittedForMobile) {
      permissionService.assertPermissionForTarget(ctx, DOWNLOAD_MOBILE_DEPLOYMENT, deployment);
    }
    else {
      permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_SNAPSHOT, deployment);
    }
    return data;
  }

  @Override
  public Deployment getDeploymentWithVersions(String deploymentName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // getDeploymentSummary already throws for a missing deployment and checks the target; the
    // check here precedes loading every version unpaged.
    Deployment deployment = getDeploymentSummary(deploymentName, ctx);
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
    populateDeploymentVersions(deployment, null);
    return deployment;
  }

  @Override
  public Deployment getDeploymentWithVersions(int deploymentId, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    Deployment deployment = getDeploymentSummary(deploymentId, ctx);
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
    populateDeploymentVersions(deployment, null);
    return deployment;
  }

  @Override
  public Deployment getDeploymentSummary(String deploymentName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // Turns a null lookup result into ProjectNotFoundException.
    Deployment deployment = findDeploymentSummary(deploymentName, ctx);
    if (deployment == null) {
      throw new ProjectNotFoundException("Could not find deployment", deploymentName);
    }
    return deployment;
  }

  @Override
  public Deployment getDeploymentSummary(int deploymentId, PermissionContext ctx)
    throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_DETAIL);
    Deployment deployment = deploymentDAO.findDeployment(deploymentId);
    if (deployment == null) {
      throw new ProjectNotFoundException("Could not find deployment", Integer.toString(deploymentId));
    }

    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
    return deployment;
  }

  @Override
  public Deployment findDeploymentSummary(String deploymentName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException{
    // Name lookup guarded by both the general and the per-target detail checks; the deployment is
    // returned as found, possibly null.
    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_DETAIL);
    Deployment deployment = findDeploymentSummaryByName(deploymentName);
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_DETAIL, deployment);
    return deployment;
  }

  private Deployment findDeploymentSummaryByName(String deploymentName)
      throws HubRuntimeException, HubPermissionException {
    Deployment deployment = deploymentDAO.findDeployment(deploymentName);
    return deployment;
  }

  @Override
  public void setDeploymentCompatibilityMode(String deploymentName,
      CompatibilityType compatibilityMode, PermissionContext ctx)
          throws HubRuntimeException, HubPermissionException {
    // Only the per-target check is made here, against the deployment found by name.
    Deployment deployment = findDeploymentSummaryByName(deploymentName);
    permissionService.assertPermissionForTarget(ctx, SET_DEPLOYMENT_LEGACY_MODE, deployment);

    // For an active deployment, PREVIOUS is refused when its activated version cannot use
    // compatibility mode; a deployment with nothing active accepts either mode. The cached
    // compatibility set is then rebuilt from storage.
    if (deployment.isActivated()) {
      DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
      updateDataServiceInfo(deployment.getIdentity(), version);

      if (compatibilityMode == CompatibilityType.PREVIOUS  && !version.canUseCompatibilityMode()) {
        throw new HubRuntimeException("The activated deployment version cannot be run in compatibility mode because it was built with the current release of Oracle Policy Modeling.");
      }
    }

    deploymentDAO.updateDeploymentLegacyMode(deployment.getIdentity(), compatibilityMode);
    if (memcachedDAO.isEnabled()) {
      Set<String> compatRulebases = deploymentDAO.getAllActivatedCompatibilityDeployments();
      memcachedDAO.setCompatibilityDeployments(new EndpointMap(compatRulebases));
      memcachedDAO.sendRulebaseCompatibilityMessageAsync();
    }
    // Push updated deployments to Runtime Configuration Service
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDeployments();
    }
  }

  @Override
  public void deleteDeployment(String deploymentName, int deploymentId, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    log.debug("Delete deployment (ID: " + deploymentId + ") operation called.");
    permissionService.assertPermission(ctx, DELETE_DEPLOYMENT);
    HubCollectionMember deployment = mockDeploymentWithCollections(deploymentId);
    permissionService.assertPermissionForTarget(ctx, DELETE_DEPLOYMENT, deployment);
    Date timestamp = new Date();
    String timestampStr = SOAPUtil.getDateTime(timestamp);

    // Set the name to <original name><timestamp>, truncating if required
    int length = timestampStr.length() + deploymentName.length();
    final String newName;
    if (length > MAX_DEPLOYMENT_NAME) {
      log.warn("Name with timestamp is too long, truncating by "
          + (MAX_DEPLOYMENT_NAME - length) + " characters");
      newName = deploymentName.substring(0, deploymentName.length()
          + MAX_DEPLOYMENT_NAME - length).concat(timestampStr);
    }
    else {
      newName = deploymentName + timestampStr;
    }

    // Operations go first, then the deployment record under its new name, then its snapshot
    // chunks.
    operationDAO.deleteOperationsForDeployment(deploymentId);
    deploymentDAO.deleteDeployment(deploymentId, newName, timestamp);
    snapshotDAO.deleteSnapshotChunksByDeployment(deploymentId);
    log.debug("Deployment (ID: "+ deploymentId + ") deleted. Operation completed.");
  }

  @Override
  public void deleteDeploymentVersion(int deploymentId, int deploymentVersionId,
      PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, DELETE_DEPLOYMENT_SNAPSHOT);
    HubCollectionMember deployment = mockDeploymentWithCollections(deploymentId);
    permissionService.assertPermissionForTarget(ctx, DELETE_DEPLOYMENT_SNAPSHOT, deployment);
    DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
    // A version id with no stored version is ignored; otherwise its operations, the version and
    // its snapshot chunks are removed in that order.
    if (version != null) {
      Date timestamp = new Date();
      operationDAO.deleteOperationsForDeploymentVersion(deploymentVersionId);
      deploymentDAO.deleteDeploymentVersion(deploymentVersionId, timestamp);
      snapshotDAO.deleteSnapshotChunksByDeploymentVersion(deploymentVersionId);
    }
  }

  @Override
  public void setCollectionsForDeployment(int deploymentId, Set<String> collectionNames,
      PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    // Uses the activation permission. Requested collections are narrowed to those the user may
    // use; if none remain the existing assignment is kept, yet the cache refresh and the push
    // still run.
    permissionService.assertPermission(ctx, ACTIVATE_DEPLOYMENT);
    HubCollectionMember deployment = mockDeploymentWithCollections(deploymentId);
    permissionService.assertPermissionForTarget(ctx, ACTIVATE_DEPLOYMENT, deployment);

    Set<String> filteredCollections =
        permissionService.filterHubCollectionsForUser(ctx, ACTIVATE_DEPLOYMENT, collectionNames);
    if (!filteredCollections.isEmpty()) {
      hubCollectionDAO.setCollectionsForDeploymentId(deploymentId, filteredCollections);
    }
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.setInterviewDeploymentVersions(deploymentDAO
          .getAllActivatedInterviewRulebaseVersions());
      memcachedDAO.sendRulebaseUpdatedMessageAsync();
    }
    // Push updated deployments to Runtime Configuration Service
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDeployments();
    }
  }

  @Override
  public void changeDeploymentIntegrationConnection(int versionId, Integer dataServiceId, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    // Only versions with integration mapping qualify, and only the per-target activation check is
    // made. A null id clears the connection and stores 1 as the used value, skipping the
    // activatable check; otherwise the connection must exist, use the integration protocol and
    // reach the version's collection, and 2 is stored.
    DeploymentVersion targetVersion = deploymentDAO.getDeploymentVersionById(versionId);
    if (targetVersion == null) {
      throw new SnapshotNotFoundException("Could not find snapshot", versionId);
    }

    augmentVersionWithCollections(targetVersion);
    permissionService.assertPermissionForTarget(ctx, ACTIVATE_DEPLOYMENT, targetVersion);

    if (!DataServiceType.usesProtocol(DataServiceProtocol.Integration, targetVersion.getMappingType())) {
      throw new HubRuntimeException("The snapshot does not have " +
          DataServiceType.GENERIC_PROVIDER.getDescription() +
          " mapping so cannot be changed to a Generic Integration Protocol connection.");
    }

    if (dataServiceId == null) {
      deploymentDAO.updateDataServiceInfo(
          versionId, DataServiceType.GENERIC_PROVIDER.toString(), null, 1
      );
      return;
    }

    if (!targetVersion.isActivatable()) {
      throw new HubRuntimeException("Snapshot is not deployable, so cannot have a connection set for it.");
    }

    DataService ds = dataServiceDAO.getById(dataServiceId);
    if (ds == null) {
      throw new InputValidationException(new LocalizableMessage(
          "Connection with ID '{0}' does not exist.",
          dataServiceId
      ));
    }

    String selectedConnection = ds.getName();

    if (ds.getType().getProtocol() != DataServiceProtocol.Integration) {
      throw new HubRuntimeException(String.format(
          "Invalid connection '%s': connection type must be '%s' or '%s'.",
          selectedConnection,
          DataServiceType.GENERIC_PROVIDER.getDescription(),
          DataServiceType.INTEGRATION_CLOUD.getDescription()
      ));
    }

    List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
    ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));

    // Only the first name in the version's collection set is tested against the connection's
    // collections.
    if (!ds.getCollectionNames().contains(targetVersion.getCollectionNames().iterator().next())) {
      throw new HubPermissionException(
          new LocalizableMessage(
              "The connection '{0}' does not have access to the collection of the deployment version.",
              selectedConnection
          ), false
      );
    }

    deploymentDAO.updateDataServiceInfo(versionId, DataServiceType.GENERIC_PROVIDER.toString(), dataServiceId, 2);
  }

  @Override
  public void setDeploymentChannelsForCollection(String collectionName, EnumSet<DeploymentChannel> defaultChannels,
      boolean allowOverrides, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, SET_DEPLOYMENT_CHANNELS);
    // The per-target check uses a member holding only the collection name, so the user is checked
    // against that collection.
    HubCollectionMember channel = new MockHubCollectionMember<String>(
        Collections.singleton(collectionName));
    permissionService.assertPermissionForTarget(ctx, SET_DEPLOYMENT_CHANNELS, channel);
    deploymentDAO.setDefaultChannelsForCollection(collectionName, defaultChannels, allowOverrides);
  }

  @Override
  public EnumSet<DeploymentChannel> getDeploymentChannelsForCollection(String collectionName, PermissionContext ctx)
    throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_CHANNELS);

    if (hubCollectionDAO.getCollectionByName(collectionName) == null) {
      throw new CollectionNotFoundException(collectionName, "Collection does not exist");
    }

    EnumSet<DeploymentChannel> channels = deploymentDAO.getDefaultChannelsForCollection(
        collectionName);
    // With no stored defaults the collection falls back to INTERVIEW alone, and the per-target
    // check is made on the resulting set.
    if (channels == null) {
      channels = EnumSet.of(DeploymentChannel.INTERVIEW);
    }
    MockHubCollectionMember<EnumSet<DeploymentChannel>> mock =
        new MockHubCollectionMember<EnumSet<DeploymentChannel>>(channels,
            Collections.singleton(collectionName));
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_CHANNELS, mock);
    return channels;
  }

  @Override
  public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String collectionName, PermissionContext ctx)
    throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_CHANNELS);

    if (hubCollectionDAO.getCollectionByName(collectionName) == null) {
      throw new CollectionNotFoundException(collectionName, "Collection does not exist");
    }

    EnumSet<DeploymentChannel> channels = deploymentDAO.getEnforcedChannelsForCollection(collectionName);

    // A null result means the collection enforces no channels and is returned as null without a
    // per-target check; validateDeploymentChannelsForVersion reads the same null as no constraint.
    if (channels != null) {
      MockHubCollectionMember<EnumSet<DeploymentChannel>> mock =
        new MockHubCollectionMember<EnumSet<DeploymentChannel>>(channels,
          Collections.singleton(collectionName));

      permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_CHANNELS, mock);
    }

    return channels;
  }

  @Override
  public boolean allowChannelOverrides(String collectionName, PermissionContext ctx)
      throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, VIEW_DEPLOYMENT_CHANNELS);
    // The collection must exist by name before its override flag is read by id; the per-target
    // check follows the read.
    HubCollection workspace = hubCollectionDAO.getCollectionByName(collectionName);

    if (workspace == null) {
      throw new CollectionNotFoundException(collectionName, "Collection does not exist");
    }

    boolean canOverride = deploymentDAO.canOverrideDefaultChannels(workspace.getId());
    MockHubCollectionMember<Boolean> mock =
        new MockHubCollectionMember<Boolean>(canOverride,
            Collections.singleton(collectionName));
    permissionService.assertPermissionForTarget(ctx, VIEW_DEPLOYMENT_CHANNELS, mock);
    return canOverride;
  }

  @Override
  public boolean allowChannelOverrides(HubCollection workspace) throws HubRuntimeException, HubPermissionException {
    // Reads the flag by the collection's id directly, without the existence and permission checks
    // of the name-based overload.
    return deploymentDAO.canOverrideDefaultChannels(workspace.getId());
  }

  private void validateDeploymentCollectionsForVersion(DeploymentVersion version)
      throws InvalidCollectionsException, HubServiceException {
    // Applies only to versions marked as using a data service: the connection must grant access to
    // at least one collection, and at least one of the deployment's collections must be among
    // them. Example: a deployment in {A} and a connection in {B, C} give an empty intersection, so
    // the message names A; with two or more deployment collections it names only the connection.
    if (version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE) {
      try {
        Set<String> collections = HubCollection.namesFromHubCollections(hubCollectionDAO.getCollectionsByDataServiceId(
            version.getDataServiceId(), true)
        );

        Set<String> dCollections = HubCollection.namesFromHubCollections(hubCollectionDAO.getCollectionsByDeploymentId(
            version.getDeploymentId(), true)
        );

        if (collections.size() == 0) {
          throw new InvalidCollectionsException(
              new LocalizableMessage("Active Deployment relies on a Connection which does not allow access to any collections")
          );
        }

        // The single collection name is captured before retainAll, which shrinks dCollections in
        // place.
        final String deploymentCollection;

        if (dCollections.size() != 1) {
          deploymentCollection = null;
        }
        else {
          deploymentCollection = dCollections.iterator().next();
        }

        dCollections.retainAll(
            collections
        );

        if (dCollections.size() == 0) {
          DataService ds = dataServiceDAO.getById(version.getDataServiceId());
          final LocalizableMessage m;

          if (deploymentCollection != null) {
            m = new LocalizableMessage(
                "Active Deployment relies on a Connection '{1}' which does not allow access to collection '{0}'",
                new Object[] {deploymentCollection, ds.getName()}
            );
          }
          else {
            m = new LocalizableMessage(
                "Active Deployment relies on a Connection '{0}' which does not allow access to any of the Deployment collections",
                ds.getName()
            );
          }

          throw new InvalidCollectionsException(m);
        }
      } catch (HubStorageException e) {
        throw new HubServiceException("Error checking Deployment and Connection Collections");
      }
    }
  }

  /**
   * Builds metadata for the version's snapshot id with a SHA-256 fingerprint hashed from a
   * duplicate, so the caller's buffer keeps its position. When a scan was started it waits for the
   * result and maps Ok, Found and Error to OK, FOUND and ERROR; any other code, or a failure
   * inside the scan, becomes UNAVAILABLE with its message.
   */
  private static SnapshotMeta createSnapshotMeta(DeploymentVersion deploymentVersion,
      ByteBuffer snapshotData, Future<StreamResponse> clamAVResponse) {
    SnapshotMeta meta = new SnapshotMeta(deploymentVersion.getSnapshotId());
    String fingerprint = generateSHA256Hash(snapshotData.duplicate());
    meta.setSha256Fingerprint(fingerprint);

    if (clamAVResponse != null) {
      try {
        // The 30-second wait bounds how long createDeploymentVersion and getDeploymentSnapshot
        // block on the scanner; a timeout or interrupt is only logged.
        StreamResponse response = clamAVResponse.get(30, TimeUnit.SECONDS);
        switch (response.getCode()) {
          case Ok:
            meta.setScanStatus(VirusScanStatus.OK);
            break;
          case Found:
            meta.setScanStatus(VirusScanStatus.FOUND);
            meta.setScanMessage(response.getMessage());
            break;
          case Error:
            meta.setScanStatus(VirusScanStatus.ERROR);
            meta.setScanMessage(response.getMessage());
            break;
          default:
            meta.setScanStatus(VirusScanStatus.UNAVAILABLE);
            meta.setScanMessage(response.getMessage());
            log.error("Virus scan failed: " + response.getMessage());
            break;
        }
      } catch (ExecutionException e) {
        // The cause of the ExecutionException carries the scanner's failure; its message is stored
        // and logged.
        Throwable underlyingException = e.getCause();
        meta.setScanStatus(VirusScanStatus.UNAVAILABLE);
        meta.setScanMessage(underlyingException.getMessage());
        log.error("Virus scan failed: " + underlyingException.getMessage(), underlyingException);
      } catch (InterruptedException | TimeoutException e) {
        log.error("Interrupted or timed out", e);
      }
    }

    return meta;
  }

  /**
   * Rewinds to position 0 so everything up to the limit is hashed even if the buffer was read
   * before; update consumes it, leaving the position at the limit. The digest is returned as hex,
   * and the checked NoSuchAlgorithmException is turned into IllegalStateException.
   */
  private static String generateSHA256Hash(ByteBuffer buffer) {
    // Reset position in case data was used previously
    buffer.rewind();
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(buffer);
      return Hex.bytesToHex(md.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(
          "Cannot generate SHA-256 value: " + e.getMessage(), e);
    }
  }
}
