/*
 * Declares storage access for snapshots: reading content by snapshot, project version or
 * deployment version, either as raw bytes or as a Base64 string; reading and updating
 * SnapshotMeta; and deleting snapshot chunks by deployment version, project, project version or
 * deployment. Every method reports failures as HubStorageException.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SnapshotMeta;

public interface SnapshotDAO {

    String getProjectVersionAsBase64(int snapshotId, int projectVersionId) throws HubStorageException;
    byte[] getProjectVersionAsByteArray(int snapshotId, int projectVersionId) throws HubStorageException;
    byte[] getDeploymentVersion(String deploymentId, int deployVersion) throws HubStorageException;
    byte[] getBySnapshotId(int snapshotId) throws HubStorageException;
    SnapshotMeta getSnapshotMetadataById(int snapshotId) throws HubStorageException;
    void updateSnapshot(SnapshotMeta snapshotMeta) throws HubStorageException;
    void deleteSnapshotChunksByDeploymentVersion(int deploymentVersionId) throws HubStorageException;
    void deleteSnapshotChunksByProject(int projectId) throws HubStorageException;
    void deleteSnapshotChunksByProjectVersion(int projectId) throws HubStorageException;
    void deleteSnapshotChunksByDeployment(int deploymentId) throws HubStorageException;
}
