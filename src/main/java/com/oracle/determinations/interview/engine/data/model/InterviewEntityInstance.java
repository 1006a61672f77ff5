package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model copy of one entity instance, as data to be set in (or read from) a session. It holds
 * attribute values, relationship targets by relationship name (target instance names), uploaded
 * files by upload group, a signature to set or delete, and the identifier of its containment
 * parent. Its status says what setting it does in a session: 1 updates an existing instance, 2
 * creates a new one, 3 (the default) creates it when missing and updates it otherwise, 4 deletes
 * it.
 */
public final class InterviewEntityInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final byte STATUS_UPDATE = 1;
    public static final byte STATUS_CREATE = 2;
    public static final byte STATUS_CREATE_OR_UPDATE = 3;
    public static final byte STATUS_DELETE = 4;

    /**
     * A key stored with a null value makes hasValue return true, but getValue then throws.
     */
    private LinkedHashMap<String, Object> attrVals = new LinkedHashMap<String, Object>();
    /**
     * For each relationship name: a null value means unknown, an empty list means known to have no
     * targets, and an absent key means not set.
     */
    private LinkedHashMap<String, List<String>> relns = new LinkedHashMap<String, List<String>>();
    private LinkedHashMap<String, List<UploadFile>> uploads = new LinkedHashMap<String, List<UploadFile>>();
    private InterviewInstanceIdentifier ident;
    private InterviewInstanceIdentifier parentIdent;
    private byte status = STATUS_CREATE_OR_UPDATE;
    private UploadFile newSignature = null;
    private boolean deleteSignature = false;
    /** The data set this instance belongs to, if any. */
    private transient InterviewUserData owner;

    public InterviewEntityInstance(InterviewInstanceIdentifier ident)
    {
        this.ident = ident;
    }

    public InterviewEntityInstance(String entityId, String instanceName)
    {
        this(new InterviewInstanceIdentifier(entityId, instanceName));
    }

    public InterviewInstanceIdentifier getIdentifier()
    {
        return ident;
    }

    public String getInstanceName()
    {
        return ident.getInstanceName();
    }

    public String getEntityId()
    {
        return ident.getEntityId();
    }

    public byte getStatus()
    {
        return status;
    }

    public void setStatus(byte status)
    {
        if (status < STATUS_UPDATE || status > STATUS_DELETE)
            throw new IllegalArgumentException(
                    "Invalid model entity status: " + status);
        this.status = status;
    }

    /**
     * The identifier of the containment parent; null for the global instance.
     */
    public InterviewInstanceIdentifier getParentIdent()
    {
        return parentIdent;
    }

    void setParentIdent(InterviewInstanceIdentifier parentIdent)
    {
        this.parentIdent = parentIdent;
    }

    /**
     * Makes the given instance this instance's containment parent.
     */
    public void setContainmentParent(InterviewEntityInstance parent)
    {
        this.parentIdent = (parent == null) ? null : parent.getIdentifier();
    }

    /**
     * The data set this instance belongs to, or null.
     */
    public InterviewUserData getOwnerDataSet()
    {
        return owner;
    }

    void setOwnerDataSet(InterviewUserData owner)
    {
        this.owner = owner;
    }

    // ----------------------------------------------------------------
    // attribute value CRUD
    // ----------------------------------------------------------------

    /**
     * The value to give the attribute; null when it is to be unknown or no value is set (see
     * hasAttributeValue).
     */
    public Object getValue(String attributeId)
    {
        return attrVals.get(attributeId);
    }

    public boolean hasValue(String attributeId)
    {
        return attrVals.containsKey(attributeId);
    }

    /**
     * True if a value (null included, meaning unknown) is to be set for the attribute.
     */
    public boolean hasAttributeValue(String attributeId)
    {
        return attrVals.containsKey(attributeId);
    }

    public boolean isAttributeUncertain(String attributeId)
    {
        return attrVals.get(attributeId) == Uncertain.INSTANCE;
    }

    public void setValue(String attributeId, Object value)
    {
        attrVals.put(attributeId, value);
    }

    /**
     * Sets the value to give the attribute; null makes it unknown.
     */
    public void setAttribute(String attributeId, Object value)
    {
        attrVals.put(attributeId, value);
    }

    /**
     * Drops the value set for the attribute, if any.
     */
    public void removeAttribute(String attributeId)
    {
        attrVals.remove(attributeId);
    }

    public Map<String, Object> getAttributeValues()
    {
        return Collections.unmodifiableMap(attrVals);
    }

    // ----------------------------------------------------------------
    // containment
    // ----------------------------------------------------------------

    /**
     * The parent instance in the owning data set, or null.
     */
    public InterviewEntityInstance getContainmentParent()
    {
        return (owner == null || parentIdent == null) ? null : owner.findInstance(parentIdent);
    }

    /**
     * The instances of the given entity in the owning data set whose parent is this instance.
     */
    public List<InterviewEntityInstance> getChildren(String entityId)
    {
        List<InterviewEntityInstance> children = new ArrayList<InterviewEntityInstance>();
        if (owner != null)
            for (InterviewEntityInstance inst : owner.getInstancesForEntity(entityId))
                if (ident.equals(inst.getParentIdent()))
                    children.add(inst);
        return children;
    }

    public List<InterviewEntityInstance> getChildInstances(String entityId)
    {
        return getChildren(entityId);
    }

    /**
     * Marks whether the instances of the given child entity under this instance are all known.
     */
    public void setContainmentComplete(String childEntityId,
                                       boolean complete)
    {
        if (owner == null)
            throw new IllegalStateException("Entity instance is not part of a data set: " + ident);
        owner.setContainmentComplete(ident, childEntityId, complete);
    }

    public Map<String, Boolean> getContainmentCompletenessMap()
    {
        Map<String, Boolean> map = (owner == null) ? null : owner.getContainmentCompletenessMap().get(ident);
        return (map == null) ? Collections.<String, Boolean>emptyMap() : Collections.unmodifiableMap(map);
    }

    public Set<String> getChildEntityIds()
    {
        return getContainmentCompletenessMap().keySet();
    }

    // ----------------------------------------------------------------
    // relationships (targets by instance name)
    // ----------------------------------------------------------------

    /**
     * Sets the targets of a relationship by their instance names; an empty list makes the
     * relationship known to have no targets, null makes it unknown.
     */
    public void setRelationship(String relId, List<String> targetNames)
    {
        relns.put(relId, (targetNames == null) ? null : new ArrayList<String>(targetNames));
    }

    /**
     * Adds one target to a relationship.
     */
    public void addRelationship(String id, InterviewEntityInstance target)
    {
        List<String> targets = relns.get(id);
        if (targets == null)
        {
            targets = new ArrayList<String>();
            relns.put(id, targets);
        }
        if (!targets.contains(target.getInstanceName()))
            targets.add(target.getInstanceName());
    }

    public void addRelationship(Relationship rel, InterviewEntityInstance target)
    {
        addRelationship(rel.getName(), target);
    }

    public void setEmptyRelationship(Relationship reln)
    {
        relns.put(reln.getName(), new ArrayList<String>(0));
    }

    public void setEmptyRelationship(String relId)
    {
        relns.put(relId, new ArrayList<String>(0));
    }

    public void setUnknownRelationship(Relationship reln)
    {
        relns.put(reln.getName(), null);
    }

    public void setUnknownRelationship(String relId)
    {
        relns.put(relId, null);
    }

    /**
     * The target instance names of a relationship, or null if none are set (or it is unknown).
     */
    public List<String> getTargets(String relId)
    {
        List<String> targets = relns.get(relId);
        return (targets == null) ? null : Collections.unmodifiableList(targets);
    }

    public List<String> getRelationships(Relationship reln)
    {
        return getTargets(reln.getName());
    }

    public List<String> getRelationships(String relnID)
    {
        return getTargets(relnID);
    }

    public Map<String, List<String>> getRelationshipsById()
    {
        return Collections.unmodifiableMap(relns);
    }

    public void removeRelationship(String id,
                                   InterviewInstanceIdentifier target)
    {
        List<String> targets = relns.get(id);
        if (targets != null)
            targets.remove(target.getInstanceName());
    }

    public void removeAllRelationship(String id)
    {
        relns.remove(id);
    }

    /**
     * True if targets (possibly none, or unknown) are set for the relationship.
     */
    public boolean hasRelationship(String id)
    {
        return relns.containsKey(id);
    }

    public boolean hasRelationship(String id,
                                   InterviewInstanceIdentifier target)
    {
        List<String> targets = relns.get(id);
        return targets != null && targets.contains(target.getInstanceName());
    }

    // ----------------------------------------------------------------
    // uploads and signature
    // ----------------------------------------------------------------

    /**
     * Sets the complete list of files of an upload group.
     */
    public void setUploads(String groupName, List<UploadFile> files)
    {
        uploads.put(groupName, new ArrayList<UploadFile>(files));
    }

    public boolean hasFiles(String groupName)
    {
        return uploads.containsKey(groupName);
    }

    public List<UploadFile> getFiles(String groupName)
    {
        List<UploadFile> files = uploads.get(groupName);
        return (files == null) ? null : Collections.unmodifiableList(files);
    }

    public Map<String, List<UploadFile>> getAllUploads()
    {
        return Collections.unmodifiableMap(uploads);
    }

    /**
     * Sets the signature to give the instance.
     */
    public void setNewSignature(UploadFile signature)
    {
        this.newSignature = signature;
    }

    public UploadFile getNewSignature()
    {
        return newSignature;
    }

    /**
     * Asks for the instance's signature to be removed (before any new one is set).
     */
    public void setDeleteSignature(boolean deleteSignature)
    {
        this.deleteSignature = deleteSignature;
    }

    public boolean isDeleteSignature()
    {
        return deleteSignature;
    }

    // ----------------------------------------------------------------------------------------
    // Miscellaneous
    // ----------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("entity = ");
        buffer.append(ident.getEntityId());
        buffer.append("; instance = ");
        buffer.append(ident.getInstanceName());
        buffer.append("; op = ");
        // The status appears as its numeric code, for example 2 for create.
        buffer.append(status);
        buffer.append("; rels = ");
        buffer.append(relns.toString());
        return buffer.toString();
    }
}
