/*
 * Aggregates one object class's metadata: scalar properties set through setters, plus attribute
 * and relationship lists filled one item at a time through the add methods. The lists exist from
 * construction and are never replaced, so the getters never return null. The getters return the
 * live lists, so anything a caller adds or removes through them changes this object.
 */
package com.oracle.determinations.hub.rightnow;

import java.util.ArrayList;
import java.util.List;

/**
 * An object class of a service-cloud connection, with its attributes and relationships, as its metadata service describes it.
 */
public class MetaDataClass
{
    private String name;
    private String nameSpace;
    private String metaDataLink;
    private boolean canCreate;
    private boolean canDestroy;
    private boolean canGet;
    private boolean canUpdate;
    private boolean isCustom;
    /**
     * ArrayList keeps insertion order and accepts duplicates and null, and addAttribute checks for
     * neither, so the same attribute added twice appears twice.
     */
    private final List<MetaDataAttribute> attributes = new ArrayList<MetaDataAttribute>();
    private final List<MetaDataRelationship> relationships = new ArrayList<MetaDataRelationship>();

    public void addAttribute(MetaDataAttribute attribute)
    {
        attributes.add(attribute);
    }

    public List<MetaDataAttribute> getAttributes()
    {
        // Returns the list itself, not a copy: calling addAttribute while a caller is iterating
        // this list makes that iterator fail with ConcurrentModificationException.
        return attributes;
    }

    public void addRelationship(MetaDataRelationship relationship)
    {
        relationships.add(relationship);
    }

    public List<MetaDataRelationship> getRelationships()
    {
        return relationships;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }

    public String getMetaDataLink()
    {
        return metaDataLink;
    }

    public void setMetaDataLink(String metaDataLink)
    {
        this.metaDataLink = metaDataLink;
    }

    public boolean getCanCreate()
    {
        return canCreate;
    }

    public void setCanCreate(boolean canCreate)
    {
        this.canCreate = canCreate;
    }

    public boolean getCanDestroy()
    {
        return canDestroy;
    }

    public void setCanDestroy(boolean canDestroy)
    {
        this.canDestroy = canDestroy;
    }

    public boolean getCanGet()
    {
        return canGet;
    }

    public void setCanGet(boolean canGet)
    {
        this.canGet = canGet;
    }

    public boolean getCanUpdate()
    {
        return canUpdate;
    }

    public void setCanUpdate(boolean canUpdate)
    {
        this.canUpdate = canUpdate;
    }

    public boolean getIsCustom()
    {
        return isCustom;
    }

    public void setIsCustom(boolean isCustom)
    {
        this.isCustom = isCustom;
    }
}
