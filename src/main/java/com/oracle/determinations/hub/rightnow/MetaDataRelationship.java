/*
 * Holds one relationship's metadata as independent string fields, each stored and returned exactly
 * as set. Cardinality, key and navigability values are not parsed, and no field is checked against
 * another. Every field starts as null, so an unset field cannot be told apart from one explicitly
 * set to null.
 */
package com.oracle.determinations.hub.rightnow;

/**
 * A relationship of a service-cloud object class to another class, as its metadata service describes it.
 */
public class MetaDataRelationship
{
    private String name;
    private String namespace;
    private String cardinality;
    private String otherCardinality;
    /**
     * Accessor names follow the field names exactly, including getKeyAttrbutes and
     * getOtherkeyType, so any code that finds these properties by name must use those spellings.
     */
    private String keyAttrbutes;
    private String otherKeyAttributes;
    private String keyType;
    private String otherkeyType;
    private String navigability;
    /**
     * Only the other class's name is held. The relationship keeps no reference to the class that
     * owns it, so callers must track that themselves, for example through
     * MetaDataClass.getRelationships.
     */
    private String otherClassName;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public String getCardinality()
    {
        return cardinality;
    }

    public void setCardinality(String cardinality)
    {
        this.cardinality = cardinality;
    }

    public String getOtherCardinality()
    {
        return otherCardinality;
    }

    public void setOtherCardinality(String otherCardinality)
    {
        this.otherCardinality = otherCardinality;
    }

    public String getKeyAttrbutes()
    {
        return keyAttrbutes;
    }

    public void setKeyAttrbutes(String keyAttrbutes)
    {
        this.keyAttrbutes = keyAttrbutes;
    }

    public String getOtherKeyAttributes()
    {
        return otherKeyAttributes;
    }

    public void setOtherKeyAttributes(String otherKeyAttributes)
    {
        this.otherKeyAttributes = otherKeyAttributes;
    }

    public String getKeyType()
    {
        return keyType;
    }

    public void setKeyType(String keyType)
    {
        this.keyType = keyType;
    }

    public String getOtherkeyType()
    {
        return otherkeyType;
    }

    public void setOtherkeyType(String otherkeyType)
    {
        this.otherkeyType = otherkeyType;
    }

    public String getNavigability()
    {
        return navigability;
    }

    public void setNavigability(String navigability)
    {
        this.navigability = navigability;
    }

    public String getOtherClassName()
    {
        return otherClassName;
    }

    public void setOtherClassName(String otherClassName)
    {
        this.otherClassName = otherClassName;
    }
}
