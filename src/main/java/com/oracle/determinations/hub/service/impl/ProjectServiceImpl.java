/*
 * Handles project and project-version requests. Each public method that takes a PermissionContext
 * first runs a coarse permission check, then a check against the target, before it reads or writes
 * through the DAOs. Projects and versions returned to callers carry their collection names and
 * stored snapshot metadata, which the permission checks need. Creating a version checks its size,
 * can start an asynchronous virus scan, detects a compiled rulebase, then creates, records and
 * commits the version in that order, refusing to commit infected data. Reading a snapshot rescans
 * data whose earlier scan gave no verdict, and deletes the version if it proves infected.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.clamav.StreamResponse;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.exception.ProjectTooLargeException;
import com.oracle.determinations.hub.exception.VirusDetectedException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.ClamdDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@linkplain ProjectService} based on a {@linkplain ProjectDAO}.
 */
public class ProjectServiceImpl implements ProjectService {

    /**
     * Used only by createSnapshotMeta, to record failed, interrupted or timed-out virus scans.
     */
    private static final Logger log = LogManager.getLogger(ProjectServiceImpl.class);

    private final ProjectDAO  projectDAO;
    private final SnapshotDAO snapshotDAO;
    private final UserDAO     userDAO;
    private final HubCollectionDAO hubCollectionDAO;
    /**
     * When this reports itself disabled, no scan is started, so snapshot metadata gets a
     * fingerprint but no scan status.
     */
    private final ClamdDAO    clamdDAO;

    private final PermissionService             permissions;
    private final ConfigPropertyService         configProperties;
    /**
     * May be null; createProject and createVersion test it before pushing deployment updates.
     */
    private final RuntimeConfigurationService   runtimeConfigurationService;

    /**
     * Construct a {@linkplain ProjectService}, specifying the backing {@linkplain ProjectDAO} and {@linkplain SnapshotDAO}.
     *
     * @param projectDAO    the project DAO to use
     * @param snapshotDAO   the snapshot DAO to use
     * @param hubCollectionDAO  the {@link HubCollectionDAO}
     */
    public ProjectServiceImpl(ProjectDAO projectDAO,
                              SnapshotDAO snapshotDAO,
                              UserDAO userDAO,
                              HubCollectionDAO hubCollectionDAO,
                              PermissionService permissionService,
                              ClamdDAO clamdDAO,
                              ConfigPropertyService configProperties,
                              RuntimeConfigurationService runtimeConfigutationSvc) {
        // Collaborators are stored as given; runtimeConfigurationService is the only one tested
        // for null at its point of use.
        this.projectDAO = projectDAO;
        this.snapshotDAO = snapshotDAO;
        this.userDAO = userDAO;
        this.hubCollectionDAO = hubCollectionDAO;
        this.clamdDAO = clamdDAO;
        this.runtimeConfigurationService = runtimeConfigutationSvc;
        this.permissions = permissionService;
        this.configProperties = configProperties;
    }

    /**
     * Read the {@link Project} {@code project} with the associated {@link HubCollection} names, and set that on the
     * argument project.
     * @param project    a {@link Project}, possibly null
     * @throws HubServiceException if a low-level database exception occurs when trying to read the collection assignments.
     */
    private void augmentProjectWithCollections(Project project) throws HubServiceException {
        // A null project is ignored, so callers can pass a DAO lookup result without testing it
        // first.
        if (project != null) {
            try {
                int projectId = project.getId();
                List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByProjectId(projectId, true);
                // The DAO's collection names replace whatever names the project already held.
                project.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
            } catch (HubStorageException e) {
                // The storage failure is rethrown as a service failure, with the original
                // exception kept as the cause.
                throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
            }
        }
    }
    /**
     * Builds a HubCollectionMember that holds only the project id and its collection names, so
     * target permission checks can run without loading the project itself. Storage failures are
     * wrapped as in augmentProjectWithCollections.
     */
    private HubCollectionMember mockProjectWithCollections(int projectId) throws HubServiceException {
        try {
            List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByProjectId(projectId, true);
            Set<String> collectionNames = HubCollection.namesFromHubCollections(hubCollections);
            return new MockHubCollectionMember<>(projectId, collectionNames);
        } catch (HubStorageException e) {
            throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
        }
    }
    @Override
    public Project findProjectByName(String projectName, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        // The coarse check runs before the lookup. The target check further down needs the
        // collection names, so it can run only after augmentation. A missing project returns null
        // having passed only this first check.
        permissions.assertPermission(context, SecuredOperation.VIEW_PROJECT);
        Project project = projectDAO.findProjectByName(projectName);
        if (project != null) {
            augmentProjectWithCollections(project);
            ProjectVersion latestVersion = project.getLatestVersion();
            if (latestVersion != null) {
                // The latest version gets the project's collection names, so later permission
                // checks made on the version alone, as in getSnapshotAsByteBuffer, see the same
                // collections.
                latestVersion.setCollectionNames(project.getCollectionNames());
                augmentVersionWithSnapshotMeta(latestVersion);
            }
            permissions.assertPermissionForTarget(context, SecuredOperation.VIEW_PROJECT, project);
        }
        return project;
    }

    @Override
    public Project getProjectByName(String projectName, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        // Turns findProjectByName's null result into ProjectNotFoundException; the VIEW_PROJECT
        // checks still run first.
        Project project = findProjectByName(projectName, context);
        if (project == null) {
            throw new ProjectNotFoundException(projectName);
        }
        return project;
    }

    @Override
    public List<Project> getAllProjects(PermissionContext context) throws HubRuntimeException, HubPermissionException {
        // Needs only the general listing right. Projects the context may not list are removed by
        // the filter at the end, not reported as failures.
        permissions.assertPermission(context, SecuredOperation.LIST_PROJECTS);

        List<Project> projects = projectDAO.getAllProjects();
        // Each project must carry its collection names before filtering, because the filter judges
        // each project against them.
        for (Project p : projects) {
            augmentProjectWithCollections(p);
            ProjectVersion latestVersion = p.getLatestVersion();
            if (latestVersion != null) {
                latestVersion.setCollectionNames(p.getCollectionNames());
                augmentVersionWithSnapshotMeta(latestVersion);
            }
        }

        return permissions.filterByPermission(context, SecuredOperation.LIST_PROJECTS, projects);
    }

    @Override
    public void deleteProject(String projectName, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.DELETE_PROJECT);
        // getProjectByName also asserts VIEW_PROJECT, so deletion needs both view and delete
        // rights on the project.
        Project project = getProjectByName(projectName, context); // throw the appropriate "not found" exception if necessary
        this.augmentProjectWithCollections(project);
        permissions.assertPermissionForTarget(context, SecuredOperation.DELETE_PROJECT, project);
        Date timestamp = new Date();
        // The deleted row keeps the project's name plus a space and the SOAPUtil form of the
        // deletion time. For example, "Benefits" becomes "Benefits " followed by that date-time
        // string.
        String newName = project.getName() + ' ' + SOAPUtil.getDateTime(timestamp);
        projectDAO.deleteProject(project.getId(), newName, timestamp);
        // Snapshot chunks for every version of the project are removed after the project row is
        // marked deleted.
        snapshotDAO.deleteSnapshotChunksByProject(project.getId());

    }

    @Override
    public int getUploadsSince(Date date, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.VIEW_PROJECT);
        // Only the general VIEW_PROJECT right is checked, since the count is not tied to any one
        // project.
        return projectDAO.getUploadsSince(date);
    }

    @Override
    public Project createProject(String name, String description, Collection<String> collNames, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.EDIT_PROJECT);
        // Collections the user cannot edit are dropped without error. If none remain, creation
        // fails before any row is written.
        SortedSet<String> filteredCollections = permissions.filterHubCollectionsForUser(context, SecuredOperation.EDIT_PROJECT, collNames);
        if (filteredCollections.isEmpty()) {
            throw new HubPermissionException(new LocalizableMessage("Cannot create a project without a collection name."), false);
        }
        // The project row is created first because its generated id is needed to store the
        // collection assignments.
        Project project = projectDAO.createProject(name, description);
        project.setCollectionNames(filteredCollections);
        hubCollectionDAO.setCollectionsForProjectId(project.getId(), filteredCollections);

        // Running deployments are told about the change only when a runtime configuration service
        // was supplied.
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDeployments();
        }
        return project;
    }

    @Override
    public List<ProjectVersion> getAllProjectVersions(int projectId, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.LIST_PROJECT_VERSIONS); // minimum permission required; may not be sufficient
        // Collection names are loaded once and reused for the target check and for every returned
        // version.
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.LIST_PROJECT_VERSIONS, mockProject);
        List<ProjectVersion> projectVersions = projectDAO.getProjectVersions(projectId);
        Set<String> collectionNames = mockProject.getCollectionNames();
        for (ProjectVersion pv : projectVersions) {
            // Every version receives the same Set instance, not a copy per version.
            pv.setCollectionNames(collectionNames);
            augmentVersionWithSnapshotMeta(pv);
        }
        return projectVersions;
    }

    @Override
    public ProjectVersion findProjectVersion(int projectId, int projectVersion, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.VIEW_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.VIEW_PROJECT, mockProject);

        // A missing version returns null rather than throwing, after both permission checks have
        // passed.
        ProjectVersion pv = projectDAO.getProjectVersion(projectId, projectVersion);
        if (pv != null) {
            Set<String> collectionNames = mockProject.getCollectionNames();
            pv.setCollectionNames(collectionNames);
            augmentVersionWithSnapshotMeta(pv);
        }
        return pv;
    }

    @Override
    public ProjectVersion createVersion(int projectId, int reconciledProjectVersion, ByteBuffer projectData, Map<String,ChangeType> changes, String description, String opaVersion, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.CREATE_PROJECT_VERSION);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.CREATE_PROJECT_VERSION, mockProject);

        // Stays null when there is no data or scanning is disabled, and createSnapshotMeta then
        // leaves the scan status unset.
        Future<StreamResponse> clamAVResponse = null;
        // Passed to the DAO as 1 when the snapshot holds a compiled rulebase and 0 otherwise;
        // findLiveProjectRulebase serves only activatable versions.
        int activatable = 0;
        if (projectData != null) {
            // Size is the buffer's limit, not its remaining bytes. A limit of 5,000,000 against a
            // configured maximum of 4,000,000 throws before any scan or write.
            int projectSize = projectData.limit();
            int maxSize = configProperties._getDeploymentMaxSize();
            if (projectSize > maxSize) {
                throw new ProjectTooLargeException("Project data is too large, must be no greater than the configured size", projectSize, maxSize);
            }
            if (clamdDAO.isEnabled()) {
                ByteBuffer clamBuffer = projectData.duplicate();     // duplicated so the scan cannot move the original buffer's position
                // The scan runs in the background while the snapshot is parsed and the version row
                // is created. Its result is awaited only in createSnapshotMeta.
                clamAVResponse = clamdDAO.scanBufferAsync(clamBuffer);
            }

            try {
                // A read-only view with its own position, so parsing cannot move or change the
                // buffer that is later stored and hashed.
                SnapshotView snapshotView = new SnapshotView(projectData.asReadOnlyBuffer());
                if (snapshotView.hasCompiledRulebase()) {
                    activatable = 1;
                }
            } catch (IOException ex){
                // A snapshot that cannot be parsed is reported as a storage failure before any
                // version row exists.
                throw new HubStorageException("IO Exception occurred: " + ex.getMessage(), ex);
            }
        }

        // The version is created before the scan verdict is known. The uploading user's name is
        // taken from the permission context.
        ProjectVersion projectVersion = projectDAO.createVersion(projectId, reconciledProjectVersion, projectData, activatable, changes, description, context.getUserRoles().getUserName(), opaVersion);
        projectVersion.setCollectionNames(mockProject.getCollectionNames());
        // May block for up to 30 seconds waiting for the scan, and adds the SHA-256 fingerprint of
        // the data.
        SnapshotMeta snapshotMeta = createSnapshotMeta(projectVersion, projectData, clamAVResponse);
        projectVersion.setSnapshotMeta(snapshotMeta);
        // Metadata is saved even for infected data, so the FOUND verdict stays on record after the
        // exception below.
        snapshotDAO.updateSnapshot(snapshotMeta);
        // An infected upload throws before commitVersion, so the created version is never
        // committed and no deployment push happens.
        if (snapshotMeta != null && snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
            throw new VirusDetectedException(snapshotMeta.getScanMessage());
        }
        // Commits against the reconciled version the caller based its changes on.
        projectDAO.commitVersion(projectVersion, reconciledProjectVersion);

        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDeployments();
        }

        return projectVersion;
    }

    @Override
    public boolean trySetObjectStatus(int projectId, String objectName, WorkSite requestSite, boolean lock, boolean force, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.EDIT_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.EDIT_PROJECT, mockProject);

        // The user's id is needed to record who owns the lock. It is found by the user name held
        // in the context.
        AuthenticationEntity u = userDAO.getUserByName(context.getUserRoles().getUserName());
        // Returns the DAO's answer about whether the status change took effect; with force set,
        // the DAO receives the request to override.
        return projectDAO.trySetObjectStatus(projectId, objectName, requestSite, lock, force, u.getId());
    }

    @Override
    public Map<String,ChangeType> getChangedObjects(int projectId, int snapshotVersionFrom, int snapshotVersionTo, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.VIEW_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.VIEW_PROJECT, mockProject);
        // Reports changes between the two snapshot versions exactly as the DAO computes them,
        // after both permission checks.
        return projectDAO.getChangedObjects(projectId, snapshotVersionFrom, snapshotVersionTo);
    }

    @Override
    public Map<String,WorkSite> getAuthoringStatus(int projectId, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.VIEW_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.VIEW_PROJECT, mockProject);
        // Maps object names to the work site the DAO reports for each.
        return projectDAO.getAuthoringStatus(projectId);
    }

    @Override
    public void releaseAllObjects(int projectId, WorkSite requestSite, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.EDIT_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.EDIT_PROJECT, mockProject);
        // Releases objects for the given request site. EDIT_PROJECT is required, as it is for
        // locking.
        projectDAO.releaseAllObjects(projectId, requestSite);
    }

    @Override
    public ByteBuffer getSnapshotAsByteBuffer(ProjectVersion version, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        // The version itself is the target, so it must already carry collection names, as the
        // lookup methods here set them. This check is made before the null test.
        permissions.assertPermissionForTarget(context, SecuredOperation.VIEW_PROJECT, version);
        ByteBuffer snapshotBuffer = null;
        if (version != null) {
            int snapshotId = version.getSnapshotId();
            byte[] projectData = snapshotDAO.getBySnapshotId(snapshotId);
            SnapshotMeta snapshotMeta = snapshotDAO.getSnapshotMetadataById(snapshotId);
            // Missing snapshot data gives a null buffer, which skips any rescan and is returned as
            // null.
            snapshotBuffer = (projectData == null ? null : ByteBuffer.wrap(projectData));
            if (snapshotMeta != null) {
                // Only the states without a verdict cause a rescan. OK and FOUND keep their stored
                // result, and FOUND is still refused below.
                switch (snapshotMeta.getScanStatus()) {
                    case UNKNOWN:
                    case ERROR:
                    case UNAVAILABLE:
                        if (clamdDAO.isEnabled() && snapshotBuffer != null) {
                            // A duplicate is scanned, so the position of the buffer returned to
                            // the caller stays at the start.
                            Future<StreamResponse> clamAVResponse = clamdDAO.scanBufferAsync(snapshotBuffer.duplicate());
                            snapshotMeta = createSnapshotMeta(version, snapshotBuffer, clamAVResponse);
                            snapshotDAO.updateSnapshot(snapshotMeta);
                            // Infected data found on rescan removes the version and its snapshot
                            // chunks before the exception below is thrown.
                            if (snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
                                projectDAO.deleteVersion(version);
                                snapshotDAO.deleteSnapshotChunksByProjectVersion(version.getId());
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Covers both a FOUND verdict that was already stored and one just produced by the
            // rescan, so infected data is never returned.
            if (snapshotMeta != null && snapshotMeta.getScanStatus() == VirusScanStatus.FOUND) {
                throw new VirusDetectedException(snapshotMeta.getScanMessage());
            }
        }
        return snapshotBuffer;
    }

    @Override
    public void setCollectionsForProject(int projectId, Set<String> collections, PermissionContext context) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(context, SecuredOperation.EDIT_PROJECT);
        HubCollectionMember mockProject = mockProjectWithCollections(projectId);
        permissions.assertPermissionForTarget(context, SecuredOperation.EDIT_PROJECT, mockProject);

        // filter out the collections that the user does not have access to
        Set<String> filteredCollections = permissions.filterHubCollectionsForUser(context, SecuredOperation.EDIT_PROJECT, collections);
        // An empty filtered set leaves the current assignments unchanged. Such a request does not
        // clear the project's collections.
        if (!filteredCollections.isEmpty()) {
            hubCollectionDAO.setCollectionsForProjectId(projectId, filteredCollections);
        }
    }

    /**
     * Builds the metadata stored for a snapshot. The SHA-256 fingerprint is computed when data is given. The
     * scan verdict is set only when a scan was started. Ok maps to OK, Found to FOUND, and Error
     * to ERROR; any other code, or a failed scan task, maps to UNAVAILABLE. On interrupt or
     * timeout only a log entry is written, and status and message are not set here.
     */
    private static SnapshotMeta createSnapshotMeta(ProjectVersion projectVersion, ByteBuffer snapshotData, Future<StreamResponse> clamAVResponse) {
        SnapshotMeta meta = new SnapshotMeta(projectVersion.getSnapshotId());
        if (snapshotData != null) {
            // Hashed through a duplicate, because generateSHA256Hash rewinds and consumes the
            // buffer it is given.
            String fingerprint = generateSHA256Hash(snapshotData.duplicate());
            meta.setSha256Fingerprint(fingerprint);
        }
        if (clamAVResponse != null) {
            try {
                // Waits at most 30 seconds. In createVersion the scan started earlier, so parsing
                // and the version insert overlap with this wait.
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
                // The failure inside the scan task is unwrapped, so the stored message and the log
                // show its own message and stack.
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
     * Null versions are skipped, so callers can pass getLatestVersion results directly.
     */
    private void augmentVersionWithSnapshotMeta(ProjectVersion version) throws HubRuntimeException {
        if (version != null) {
            int snapshotId = version.getSnapshotId();
            // Ids of zero or less are not looked up, and such versions keep whatever metadata they
            // already had.
            if (snapshotId > 0) {
                SnapshotMeta snapshotMetadata = snapshotDAO.getSnapshotMetadataById(snapshotId);
                // The DAO result is stored as is, so a snapshot with no stored metadata gives the
                // version a null value.
                version.setSnapshotMeta(snapshotMetadata);
            }
        }
    }


    /**
     * Hashes the whole buffer from index 0 to its limit, whatever the current position, and leaves
     * the position at the limit. Callers pass duplicates for this reason.
     */
    private static String generateSHA256Hash(ByteBuffer buffer) {
        buffer.rewind();
        try {
            // SHA-256 must be provided by every Java platform, so the catch below turns an
            // unexpected absence into an unchecked error.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(buffer);
            return Hex.bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot generate SHA-256 value: " + e.getMessage(), e);
        }
    }

    /**
     * Given a projectName and ruleBaseVersion return the associated RuleBase
     * @param projectName
     * @param version
     * @return RuleBase
     * @throws IOException
     * @throws HubRuntimeException
     */
    @Override
    public byte[] findLiveProjectRulebase(String projectName, long version) throws HubRuntimeException ,IOException  {
        // Looks up directly through the DAOs with no PermissionContext, and returns null when the
        // project name is unknown.
        Project project = projectDAO.findProjectByName(projectName);
        if (project == null) {
            return null;
        }
        // The long version is narrowed to int, so values beyond the int range wrap; for example
        // 4294967297 becomes 1.
        ProjectVersion requestedVersion = projectDAO.getProjectVersion(project.getId(), (int) version);
        // Versions that are missing, or were stored without a compiled rulebase, both yield null
        // rather than an exception.
        if ((requestedVersion != null) && requestedVersion.isActivatable()){
            byte[] snapshot = snapshotDAO.getBySnapshotId(requestedVersion.getSnapshotId());
            // The stored snapshot bytes are parsed again to extract only the compiled rulebase
            // part.
            SnapshotView snapshotView = new SnapshotView(snapshot);
            return snapshotView.getCompiledRulebase();
        }
        return null;
    }
}
