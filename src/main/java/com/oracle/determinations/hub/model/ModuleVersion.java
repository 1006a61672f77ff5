/*
 * Mutable record of a module version, built either from stored metadata (id, number, timestamp,
 * hash) or from a new definition (JSON, draft flag, snapshot bytes); each constructor leaves the
 * other's fields at their Java defaults.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 *
 * A module version corresponding to the module version table.
 *
 */
public class ModuleVersion
{
    public int id;
    public int moduleId;
    public int versionNumber;
    public Date createdTimestamp;
    public boolean isDraft;
    public String jsonDefinition;
    public String definitionHash;
    public boolean isDeployable;
    public byte[] snapshot;

	public ModuleVersion(
            int id,
            int moduleId,
            int versionNumber,
            Date createdTimestamp,
            boolean isDeployable,
            String definitionHash )
    {
        this.id = id;
        this.moduleId = moduleId;
        this.versionNumber = versionNumber;
        // Draft status is derived, not passed: version number 0 marks a draft, so 0 gives true and
        // 3 gives false.
        this.isDraft = versionNumber == 0;
        this.createdTimestamp = createdTimestamp;
        this.isDeployable = isDeployable;
        this.definitionHash = definitionHash;
    }

	public ModuleVersion(
            int moduleId,
            boolean isDraft,
            String definitionJson,
            boolean isDeployable,
            byte[] snapshot )
    {
        // Here id and versionNumber stay 0, and createdTimestamp and definitionHash stay null.
        this.moduleId = moduleId;
        this.isDraft = isDraft;
        this.jsonDefinition = definitionJson;
        this.isDeployable = isDeployable;
        this.snapshot = snapshot;
    }

}
