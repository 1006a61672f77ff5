package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Storage operations for projects, their versions and object authoring status. Every method
 * reports storage failures as HubStorageException rather than as a raw SQLException.
 */
public interface ProjectDAO {
    Project findProjectByName(String name) throws HubStorageException;

    List<Project> getAllProjects() throws HubStorageException;

    /**
     * @return The number of projects checked in since {@code afterDateTime}.
     */
    int getUploadsSince(Date afterDateTime) throws HubStorageException;

    Project createProject(String name, String description) throws HubStorageException;

    void deleteProject(int projectId, String userName, Date deletionTime) throws HubStorageException;

    List<ProjectVersion> getProjectVersions(int projectId) throws HubStorageException;

    /**
     * Return the {@code ProjectVersion} with the specified {@code projectId} and {@code projectVersionId}
     * or {@code null} if the version is not present.
     * @param projectId the project identifier
     * @param projectVersionId the project version identifier
     * @return the {@code ProjectVersion} or {@code null}
     * @throws HubStorageException if a database error occurred
     */
    ProjectVersion getProjectVersion(int projectId, int projectVersionId) throws HubStorageException;

    ProjectVersion createVersion(int projectId, int userId, ByteBuffer data, int sessionId, Map<String, ChangeType> objects, String text, String userName, String deviceInfoJson) throws HubStorageException;

    void commitVersion(ProjectVersion version, int userId) throws HubStorageException;

    void deleteVersion(ProjectVersion version) throws HubStorageException;

    Map<String, ChangeType> getChangedObjects(int projectId, int versionId1, int versionId2) throws HubStorageException;

    boolean trySetObjectStatus(int projectId, String fullName, WorkSite site, boolean confirm, boolean own, int userId) throws HubStorageException;

    /**
     * The two overloads return the same kind of map, keyed by String. One looks up the user by
     * numeric id, the other by user name.
     */
    Map<String, WorkSite> getAuthoringStatus(int userId) throws HubStorageException;

    Map<String, WorkSite> getAuthoringStatus(String userName) throws HubStorageException;

    /**
     * Unlike releaseAllObjectsByUser, this release is limited to the single WorkSite passed in.
     */
    void releaseAllObjects(int userId, WorkSite site) throws HubStorageException;

    void releaseAllObjectsByUser(int userId) throws HubStorageException;
}
