package com.oracle.determinations.hub.query;

/**
 * A field a query names: the alias used in the query and its type, and the database column and
 * its type that the field updater fills in.
 */
public class QueryField
{
    public static enum QueryFieldType
    {
        BASE64,
        STRING,
        DATE,
        DATETIME,
        BOOLEAN,
        INTEGER,
        NUMBER,
        TIMESTAMP,
        DOUBLE
    }

    private String alias;
    private QueryFieldType aliasType;
    private String fieldName;
    private QueryFieldType fieldType;

    public QueryField(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public QueryFieldType getAliasType()
    {
        return aliasType;
    }

    public void setAliasType(QueryFieldType aliasType)
    {
        this.aliasType = aliasType;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public QueryFieldType getFieldType()
    {
        return fieldType;
    }

    public void setFieldType(QueryFieldType fieldType)
    {
        this.fieldType = fieldType;
    }
}
