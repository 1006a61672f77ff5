/*
 * Holds checkpoint metadata for one upload group: its ID and the entity it belongs to, resolved
 * through the shared CheckpointMetadata. It sets no restrictions: whiteListAllows accepts every
 * file, and getMaximumFiles reports 0, which CheckpointLoader treats as no limit.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.UploadFile;

import java.util.Objects;

public final class UploadGroupMetadata
    implements UploadGroupModel
{
    private final CheckpointMetadata rulebase;
    private final String uploadGroupId;
    private final String entityId;

    /**
     * All three arguments must be non-null, or a NullPointerException is thrown.
     */
    public UploadGroupMetadata(CheckpointMetadata rulebase, String uploadGroupId, String entityId)
    {
        this.rulebase = Objects.requireNonNull(rulebase);
        this.uploadGroupId = Objects.requireNonNull(uploadGroupId);
        this.entityId = Objects.requireNonNull(entityId);
    }

    public String getUploadGroupId()
    {
        return uploadGroupId;
    }

    @Override
    public boolean whiteListAllows(UploadFile f)
    {
        // every file is allowed
        return true;
    }

    @Override
    public int getMaximumFiles()
    {
        // no limit
        return 0;
    }

    public String getEntityName()
    {
        return entityId;
    }
    
    public EntityMetadata getEntity() 
    {
        // Looks the entity up by stored ID on each call, so it returns null when no entity with
        // that ID is registered.
        return rulebase.getEntById(entityId);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("UploadGroupMetadata { ");
        sb.append("uploadGroupId = '").append(uploadGroupId);
        sb.append("', entityId = '").append(entityId);
        sb.append(" }");
        return sb.toString();
    }
}
