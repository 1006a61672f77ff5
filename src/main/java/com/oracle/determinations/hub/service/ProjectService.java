package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for a Service to interact with projects stored in Intelligence Hub
 */
public interface ProjectService
{
    /**
     * invalid characters (in java.lang.String format) for project names, or collection names
     */
    String INVALID_PROJECT_NAME_CHARS = "\\/:*?\"<>|;%";

    /**
     * Returns a {@link Project} with matching name.
     *
     * @param projectName the name of the project
     * @param ctx {@link PermissionContext} of the client
     * @return a {@link Project} with matching name, otherwise null if no projects are found
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access project
     */
    Project findProjectByName(String projectName, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Returns a {@link Project} with matching name.
     *
     * If no project exists with that name, a HubRuntimeException is thrown.
     *
     * @param projectName the name of the project
     * @param ctx {@link PermissionContext} of the client
     * @return a {@link Project} with matching name, otherwise throws an exception
     * @throws HubRuntimeException if an internal error occurs, or the project is not found
     * @throws HubPermissionException if the client is not authorized to access project
     */
    Project getProjectByName(String projectName, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Get list of all {@link Project}s in the system.
     *
     * @param ctx {@link PermissionContext} of the client
     * @return a {@link List} of {@link Project}s that the user is authorized to access
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    List<Project> getAllProjects(PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Deletes a {@link Project}.
     *
     * This will remove all the versions associated with the project.
     *
     * @param projectName the name of the project
     * @param ctx {@link PermissionContext} of the client
     * @throws HubRuntimeException if a project with the given project name does not exist, or an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    void deleteProject(String projectName, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Gets the number of uploads made after the supplied date.
     *
     * @param since {@link Date} the date after which to count uploads
     * @param ctx {@link PermissionContext} of the client
     * @return the number of uploads
     * @throws HubRuntimeException if an internal error occurs
     */
    int getUploadsSince(Date since, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Creates a new project for the given project name, description, and related data collections
     *
     * @param name the name of the project
     * @param info a description of the project
     * @param dataCollections a set of (referenced) data collections
     * @param ctx {@link PermissionContext} of the client
     * @return the new project
     * @throws HubRuntimeException if a collection with the given project name already exists, or an internal error occured
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    Project createProject(String name, String info, Collection<String> dataCollections, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Gets all {@link ProjectVersion}s for a {@link Project} with the given project ID.
     *
     * @param projectId the ID of the project
     * @param ctx {@link PermissionContext} of the client
     * @return a {@link List} of {@link ProjectVersion}s
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    List<ProjectVersion> getAllProjectVersions(int projectId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Finds a {@link ProjectVersion} for a {@link Project} with a given project ID, and version ID.
     *
     * @param projectId the ID of the project
     * @param versionId the ID of the project version
     * @param ctx {@link PermissionContext} of the client
     * @return the {@link ProjectVersion} or null if not version exists with the given versionId
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    ProjectVersion findProjectVersion(int projectId, int versionId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Creates a new {@link ProjectVersion} of a given project
     *
     * @param projectId the ID of a project
     * @param baseVersionId the version that is the basis of the version to be created
     * @param snapshot a ByteBuffer holding a zip archive; the "snapshot" of the new version.  Null if no change.
     * @param changes the changes made from baseVersionId to this version.  Null if no changes.
     * @param name an descriptive name for this version
     * @param comment a comment from the developer to describe why this version was created
     * @param ctx {@link PermissionContext} of the client
     * @return the new {@link ProjectVersion}
     * @throws HubRuntimeException if either (a) the project with the given ID could not be found, (b) the baseVersionId cannot be found in the project, or (c) an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    ProjectVersion createVersion(int projectId, int baseVersionId, ByteBuffer snapshot, Map<String, ChangeType> changes, String name, String comment, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Try to obtain authoring status for named object.
     *
     * Returns false if the object is 'owned' by another authoring site
     *
     * @param projectId the ID of accessing project
     * @param itemName to be modified
     * @param site      an object telling which user is attempting to change the form
     * @param lock      whether to lock or release the object
     * @param override  individual name object authoring-status
     * @param ctx {@link PermissionContext} of the client
     * @return true iff lock acquired, else false
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    boolean trySetObjectStatus(int projectId, String itemName, WorkSite site, boolean lock, boolean override, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Gets all of the Objects that have been changed from the fromVersion to the toVersion parameters.
     *
     * @param projectId the ID of accessing project
     * @param fromVersion which version contains the baseline
     * @param toVersion from where to get the delta
     * @param ctx {@link PermissionContext} of the client
     * @return an empty map if no changes or a {@link Map} of Objects that have changed from the baseline version
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    Map<String, ChangeType> getChangedObjects(int projectId, int fromVersion, int toVersion, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Gets Authoring Status
     *
     * @param projectId the ID of accessing project
     * @param ctx {@link PermissionContext} of the client
     * @return a {@link Map} of objects that have locked status
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    Map<String, WorkSite> getAuthoringStatus(int projectId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Release all locks held by given {@link WorkSite} in latest version of project
     *
     * @param projectId the ID of accessing project
     * @param workSite the authoring site
     * @param ctx {@link PermissionContext} of the client
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    void releaseAllObjects(int projectId, WorkSite workSite, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Gets a {@link ByteBuffer} corresponding to the contents of the snapshot of the supplied projectVersion
     *
     * The parameter {@code projectVersion} must be obtained via {@link #createVersion} or {@link #findProjectVersion}.
     *
     * @param projectVersion where to get the buffer for the snapshot
     * @param ctx {@link PermissionContext} of the client
     * @return A {@link ByteBuffer} for the bytes held in the project version snapshot
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    ByteBuffer getSnapshotAsByteBuffer(ProjectVersion projectVersion, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Set set of data collections on a project
     * 
     * @param projectId ID of project
     * @param collectionNames names of data collections
     * @param ctx {@link PermissionContext} of the client
     * @throws HubRuntimeException if an internal error occurs
     * @throws HubPermissionException if the client is not authorized to access the project
     */
    void setCollectionsForProject(int projectId, Set<String> collectionNames, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Find most recent Rulebase for a project by given name
     *
     * @param projectName Name of a project
     * @param rulebaseVersion version of the rulebase
     * @return Binary rulebase serialization or null
     */
    byte[] findLiveProjectRulebase(String projectName, long rulebaseVersion) throws HubRuntimeException, IOException;
}
