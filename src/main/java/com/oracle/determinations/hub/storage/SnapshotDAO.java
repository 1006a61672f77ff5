/*
 * Declares access to stored snapshots. Project versions, snapshots and compiled rulebases are read
 * as byte arrays, and snapshot metadata can be read and updated. Snapshot chunks are deleted by
 * deployment version, project, project version or deployment, and entries are created from a
 * ByteBuffer.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.SQLException;

public interface SnapshotDAO {
    
    byte[] getProjectVersionAsByteArray(int projectId, int versionId) throws HubStorageException;
    
    byte[] getBySnapshotId(int id) throws HubStorageException;
    
    byte[] getCompiledRulebaseBySnapshotId(int id) throws HubStorageException;
    
    SnapshotMeta getSnapshotMetadataById(int compiledId) throws HubStorageException;
    
    void updateSnapshot( final SnapshotMeta snapshotMeta ) throws HubStorageException;

    void deleteSnapshotChunksByDeploymentVersion(int deplVersionId) throws HubStorageException;

    void deleteSnapshotChunksByProject(int projectId) throws HubStorageException;

    void deleteSnapshotChunksByProjectVersion(int projectVersionId) throws HubStorageException;

    void deleteSnapshotChunksByDeployment(int deploymentId) throws HubStorageException;

    int create(final ByteBuffer data) throws SQLException, HubStorageException;

    /**
     * This overload takes a caller-supplied SQLContext so creation can run inside the caller's
     * context, and it declares only SQLException, unlike the overload above.
     */
    int create(SQLContext sqlCtx, final ByteBuffer data) throws SQLException;
}
