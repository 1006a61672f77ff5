/*
 * Immutable holder for one module version's name, version number, version id, SHA-256 string and
 * optional snapshot id; the constructor sets every field once and the getters return them
 * unchanged.
 */
package com.oracle.determinations.hub.model;

public class LiveModuleVersion
{
    private final String name;
    final int versionNumber;
    final int moduleVersionId;
    private final String sha256;
    /**
     * Boxed so it can be null when no snapshot id is given; getSnapshotId passes that null
     * through.
     */
    private final Integer snapshotId;

    public LiveModuleVersion(
            String name,
            int versionNumber,
            int moduleVersionId,
            String sha256,
            Integer snapshotId )
    {
        this.name = name;
        this.versionNumber = versionNumber;
        this.moduleVersionId = moduleVersionId;
        this.sha256 = sha256;
        this.snapshotId = snapshotId;
    }

    public String getName()
    {
        return name;
    }

    public int getVersionNumber()
    {
        return versionNumber;
    }

    public int getModuleVersionId()
    {
        return moduleVersionId;
    }

    public String getSha256()
    {
        return sha256;
    }

    public Integer getSnapshotId()
    {
        return snapshotId;
    }
}
