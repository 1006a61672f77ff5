/*
 * Holds one immutable mapping from a column of a source table to an attribute of a rulebase
 * entity, with a flag marking it as an output and an optional enumeration. Both formatting methods
 * go through the mapped source column's value formatter, passing that column's table source and
 * column name along with the value.
 */
package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.engine.AttributeEnumeration;

public class DataMappingAttribute
{
    private final String              sourceField;
    private final String              targetAttr;
    private final String              sourceTable;
    private final String              targetEntity;
    private final boolean             output;
    private final DataTableColumn     sourceColumn;
    private final AttributeEnumeration enumeration;

    /**
     * Renders the mapping as "sourceTable.sourceField=targetEntity.targetAttr"; for example table
     * "person", field "age", entity "global" and attribute "age" give "person.age=global.age".
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(sourceTable).append('.').append(sourceField);
        buffer.append("=");
        buffer.append(targetEntity).append('.').append(targetAttr);
        return buffer.toString();
    }

    public DataMappingAttribute( MetaData set, String sourceField, DataTableColumn sourceColumn, String targetAttr,
                                         String sourceTable, String targetEntity,
                                         AttributeEnumeration enumeration, boolean output)
    {
        this.sourceField  = sourceField;
        this.sourceColumn = sourceColumn;
        this.targetAttr   = targetAttr;
        this.sourceTable  = sourceTable;
        this.targetEntity = targetEntity;
        this.output       = output;
        this.enumeration  = enumeration;
    }

    public String getSourceField()
    {
        return sourceField;
    }

    public DataTableColumn getSourceColumn()
    {
        return sourceColumn;
    }

    public String getTargetAttr()
    {
        return targetAttr;
    }

    public String getSourceTable()
    {
        return sourceTable;
    }

    public String getTargetEntity()
    {
        return targetEntity;
    }

    public boolean isOutput()
    {
        return output;
    }

    public AttributeEnumeration getEnumeration()
    {
        return enumeration;
    }
    
    /**
     * Needs a non-null sourceColumn, since the formatter, table and name are all read from it.
     */
    public Object formatForDatabase(Object value)
    {
        return sourceColumn.getValueFormatter().formatForDatabase(value, sourceColumn.getTable().getSource(), sourceColumn.getName());
    }

    /**
     * Follows the same path as formatForDatabase but asks the formatter for a string.
     */
    public String formatAsString(Object value)
    {
        return sourceColumn.getValueFormatter().formatAsString(value, sourceColumn.getTable().getSource(), sourceColumn.getName());
    }
}
