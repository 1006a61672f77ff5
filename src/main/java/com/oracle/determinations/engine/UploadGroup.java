package com.oracle.determinations.engine;

import java.util.HashSet;

/**
 * The declaration of an UPLOAD group.
 *
 */
public final class UploadGroup
{
    /**
     * The entity to which the group belongs.
     */
    private final Entity ent;

    /**
     * The slot of the upload group within the entity.
     * The first upload group for an entity is slot 0, the second is slot 1, and so on.
     */
    private final int slot;

    /**
     * The name of the upload group.
     */
    private final String name;

    /**
     * The maximum number of files that can exist for the current upload group.
     */
    private final int maxFiles;

    /**
     * The mapping file prefix for the files in this upload group.
     */
    private final String filePrefix;

    /**
     * The whitelist of supported file extensions.
     */
    private final HashSet<String> extWhiteList;

    /**
     * Constructor - create an upload group.
     *
     * @param ent the entity to which the upload group belongs.
     * @param slot the (zero-based) index of the upload group in the entity.
     * @param name the name of the upload group.
     * @param filePrefix the prefix for files in this upload group.
     * @param maxFiles the maximum number of files that can exist in this upload group.
     * @param extWhiteList the whitelist of supported file extensions, lower case, no '.'.
     */
    /*package*/ UploadGroup(Entity ent, int slot, String name, int maxFiles, String filePrefix, HashSet<String> extWhiteList)
    {
        this.ent          = ent;
        this.slot         = slot;
        this.name         = name;
        this.maxFiles     = maxFiles;
        this.filePrefix   = filePrefix;
        this.extWhiteList = extWhiteList;
    }

    /**
     * Get the entity to which this upload group belongs.
     *
     * @return the entity to which this upload group belongs.
     */
    public Entity getEntity() { return this.ent; }

    /**
     * Get the (zero-based) index into the entity's upload group declarations.
     *
     * @return the index of the upload group with the entity (zero-based).
     */
    public int getSlot() { return this.slot; }

    /**
     * Get the name of the upload group.
     *
     * @return the name of the upload group.
     */
    public String getName() { return this.name; }

    /**
     * Get the maximum number of files that the group can hold.
     *
     * @return the maximum number of files that the group can hold.
     */
    public int getMaximumFiles() { return this.maxFiles; }

    /**
     * Get the prefix that will be applied to the file names within the group.
     *
     * @return the file prefix.
     */
    public String getMappingFilePrefix() { return this.filePrefix; }

    /**
     * Get the "instance-aware" file prefix for an instance of the entity.
     *
     * @param inst the entity instance to get the substituted prefix of.
     *
     * @return the entity instance's instance-aware file prefix for files in this group.
     */
    public String getSubstitutedFilePrefix(EntityInstance inst)
    {
        // A null prefix gives null rather than an empty string.
        return (filePrefix != null)
            ? SubstitutionUtils.getSubstitutedText(filePrefix, inst)
            : null;
    }

    /**
     * Get the file extension white list for this upload group.
     *
     * @return a list containing the lower-case file extensions that are allowed.
     */
    public HashSet<String> getExtWhiteList()
    {
        // Returns the group's own set, not a copy, so changes by the caller affect every later
        // check.
        return extWhiteList;
    }

    /**
     * Get the list of uploaded files in this upload group.
     *
     * @param inst the instance of the entity.
     *
     * @return a list of files that have been uploaded.
     */
    public java.util.List<UploadFile> getFiles(EntityInstance inst)
    {
        // An identity comparison, so an instance of a different Entity object is rejected even if
        // its name matches.
        if (inst.getEntity() != this.ent)
        {
            throw new java.lang.IllegalArgumentException(
                "Entity instance does nto belong to entity " + this.ent.getName());
        }

        return inst.getUploads(this);
    }
}
