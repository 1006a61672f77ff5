/*
 * Holds one attribute's metadata as plain mutable state: each field is set through its setter and
 * read back unchanged, with no validation, copying or rules between fields. Until set, strings
 * read as null, maxLength as 0 and every flag as false, so an attribute that was never populated
 * looks unnamed and not allowed for any operation.
 */
package com.oracle.determinations.hub.rightnow;

/**
 * An attribute (field) of a service-cloud object class, as its metadata service describes it.
 */
public class MetaDataAttribute
{
    private String name;
    private String dataType;
    private String dataTypeName;
    private String description;
    private boolean deprecated;
    private String label;
    /**
     * No range is enforced, and 0 is both the default and a value the setter can store, so an
     * unset length cannot be told apart from a length of 0 here.
     */
    private int maxLength;
    private boolean usedAsName;
    private boolean nullable;
    /**
     * The permission and rule flags from here on default to false, so a caller that skips a setter
     * reads that operation as not allowed, or that rule as not applying.
     */
    private boolean canCreate;
    private boolean isRequired;
    private boolean canDestroy;
    private boolean canUpdate;
    private boolean canGet;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public String getDataTypeName()
    {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName)
    {
        this.dataTypeName = dataTypeName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Boolean accessors use the get prefix rather than is, which JavaBeans introspection also
     * accepts as the read method of a boolean property.
     */
    public boolean getDeprecated()
    {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated)
    {
        this.deprecated = deprecated;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public boolean getUsedAsName()
    {
        return usedAsName;
    }

    public void setUsedAsName(boolean usedAsName)
    {
        this.usedAsName = usedAsName;
    }

    public boolean getNullable()
    {
        return nullable;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    public boolean getCanCreate()
    {
        return canCreate;
    }

    public void setCanCreate(boolean canCreate)
    {
        this.canCreate = canCreate;
    }

    public boolean getIsRequired()
    {
        return isRequired;
    }

    public void setIsRequired(boolean isRequired)
    {
        this.isRequired = isRequired;
    }

    public boolean getCanDestroy()
    {
        return canDestroy;
    }

    public void setCanDestroy(boolean canDestroy)
    {
        this.canDestroy = canDestroy;
    }

    public boolean getCanUpdate()
    {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate)
    {
        this.canUpdate = canUpdate;
    }

    public boolean getCanGet()
    {
        return canGet;
    }

    public void setCanGet(boolean canGet)
    {
        this.canGet = canGet;
    }
}
