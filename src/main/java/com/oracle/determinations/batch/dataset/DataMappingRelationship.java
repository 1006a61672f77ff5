/*
 * Describes a link between two mapped entities and their source tables: the key on each side, the
 * forward and reverse names, and whether the link is a containment. A link that joins through an
 * intermediate table also carries that table and its key on each side. Three constructors chain
 * into the twelve-argument one. The two that take a column set sourceColumn afterwards, so it is
 * the only field that is not final. The two-argument form makes a containment link that carries
 * only the source entity and column, with every table, key and name left null.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.util.StringUtil;

public class DataMappingRelationship
{
    private final String             sourceTable;
    private final String             targetTable;
    private final String             sourceEntity;
    private final String             targetEntity;
    private final boolean            isContainment;
    private final String             sourceKey;
    private final String             targetKey;
    private final String             name;
    private final String             reverseName;
    private final String             interTable;
    private final String             interSourceKey;
    private final String             interTargetKey;
    /**
     * Assigned after the chained this(...) call, so it cannot be final; it stays null when the
     * twelve-argument constructor is used alone.
     */
    private DataTableColumn    sourceColumn;

    public DataMappingRelationship(String sourceTable, String targetTable, String sourceEntity,
                                     String targetEntity, boolean isContainment, String sourceKey,
                                     String targetKey, String name, String reverseName,
                                     String interTable, String interSourceKey,
                                     String interTargetKey)
    {
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.isContainment = isContainment;
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
        this.name = name;
        this.reverseName = reverseName;
        this.interTable = interTable;
        this.interSourceKey = interSourceKey;
        this.interTargetKey = interTargetKey;
    }

    public DataMappingRelationship(String sourceTable, String targetTable, String sourceEntity,
                                     String targetEntity, boolean isContainment, String sourceKey,
                                     String targetKey, String name, String reverseName,
                                     String interTable, String interSourceKey, String interTargetKey,
                                     DataTableColumn column)
    {
        this(
            sourceTable, targetTable, sourceEntity, targetEntity, isContainment, sourceKey, targetKey,
            name, reverseName, interTable, interSourceKey, interTargetKey
        );
        sourceColumn = column;
    }

    /**
     * Passes true for isContainment and null for everything else, so isManyToMany() is false and
     * toString prints "null" for the names, tables and keys.
     */
    public DataMappingRelationship(String sourceEntity, DataTableColumn column)
    {
        this(null, null, sourceEntity, null, true, null, null, null, null, null, null, null);
        sourceColumn = column;
    }

    /**
     * Walks from the target side to the source side; for example name "owns", targetTable "car",
     * targetKey "owner_id", sourceTable "person", sourceKey "id" and no intermediate table give
     * "owns: car.owner_id->person.id".
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name).append(": ").append(targetTable).append('.').append(this.targetKey);
        // With interTable "link", interTargetKey "car_id" and interSourceKey "person_id", the same
        // example becomes "owns: car.owner_id->link.car_id-person_id->person.id". A blank
        // interTable is skipped here, while isManyToMany checks only for null, so an empty string
        // counts as many-to-many but is not printed.
        if (!StringUtil.isBlank(interTable))
            buffer.append("->").append(interTable).append('.').append(interTargetKey).append("-").append(interSourceKey);
        buffer.append("->").append(sourceTable).append('.').append(this.sourceKey);
        return buffer.toString();
    }

    public String getSourceTable()
    {
        return sourceTable;
    }

    public String getTargetTable()
    {
        return targetTable;
    }

    public String getSourceEntity()
    {
        return sourceEntity;
    }

    public String getTargetEntity()
    {
        return targetEntity;
    }

    public boolean isContainment()
    {
        return isContainment;
    }

    public String getSourceKey()
    {
        return sourceKey;
    }

    public String getTargetKey()
    {
        return targetKey;
    }

    public String getName()
    {
        return name;
    }

    public String getReverseName()
    {
        return reverseName;
    }

    public String getInterTable()
    {
        return interTable;
    }

    public String getInterSourceKey()
    {
        return interSourceKey;
    }

    public String getInterTargetKey()
    {
        return interTargetKey;
    }

    /**
     * Many-to-many is decided only by interTable being non-null; the intermediate key fields are
     * not checked.
     */
    public boolean isManyToMany()
    {
        return interTable != null;
    }
    
    public DataTableColumn getSourceColumn()
    {
        return sourceColumn;
    }

}
