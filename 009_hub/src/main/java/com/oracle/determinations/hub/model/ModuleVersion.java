/*
 * Holds one module version in public fields filled by one of two constructors. The first takes
 * stored metadata such as version number, timestamp and age, and the second takes the JSON
 * definition.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

public class ModuleVersion {
    public int id;
    public int moduleId;
    public int versionNumber;
    public Date createdTimestamp;
    public int secondsSinceCreated;
    public boolean isDraft;
    public String jsonDefinition;
    public boolean isDeployable;

    public ModuleVersion(
        int id,
        int moduleId,
        int versionNumber,
        Date createdTimestamp,
        int secondsSinceSaved,
        boolean isDraft,
        boolean isDeployable
    ){
        this.id = id;
        this.moduleId = moduleId;
        this.versionNumber = versionNumber;
        this.createdTimestamp = createdTimestamp;
        // The parameter secondsSinceSaved is stored into the field secondsSinceCreated.
        this.secondsSinceCreated = secondsSinceSaved;
        this.isDraft = isDraft;
        this.isDeployable = isDeployable;
        this.jsonDefinition = jsonDefinition;
    }

    /**
     * Leaves id and versionNumber at 0, secondsSinceCreated at 0 and createdTimestamp null, so
     * callers must not read them from an object built here.
     */
    public ModuleVersion(
        int moduleId,
        boolean isDraft,
        String jsonDefinition,
        boolean isDeployable
    ){
        this.moduleId = moduleId;
        this.isDraft = isDraft;
        this.jsonDefinition = jsonDefinition;
        this.isDeployable = isDeployable;
    }
}
