package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model copy of one entity instance. It holds attribute values, outgoing relationship instances
 * keyed by relationship name, incoming relationship instances, and containment links. It starts
 * with status EXISTING.
 */
public final class InterviewEntityInstance
{
    /**
     * A key stored with a null value makes hasValue return true, but getValue then throws.
     */
    private HashMap attrVals = new HashMap();
    /**
     * For each relationship name: a null value means unknown, an empty list means known to have no
     * targets, and an absent key means not set.
     */
    private HashMap relns = new HashMap();
    private InterviewEntityInstanceIdentifier ident;
    private byte status = InstanceStatus.EXISTING;
    private List targetRels = new ArrayList();
    private InterviewEntityInstance containmentParent = null;
    /**
     * Child instances grouped by child entity id. Each list holds an instance at most once.
     */
    private HashMap containedInstances = new HashMap();
    private HashMap containmentCompletenessMap = new HashMap();

    public InterviewEntityInstance(InterviewEntityInstanceIdentifier ident)
    {
        this.ident = ident;
    }

    public InterviewEntityInstance(String entityId, String instanceName)
    {
        this(new InterviewEntityInstanceIdentifier(entityId, instanceName));
    }

    public InterviewEntityInstanceIdentifier getIdentifier()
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
        if (!InstanceStatus.isValidStatus(status))
            throw new IllegalArgumentException(
                    "Invalid model entity status: " + status);
        this.status = status;
    }

    // ----------------------------------------------------------------
    // attribute value CRUD
    // ----------------------------------------------------------------


    public Object getValue(String attributeId)
    {
        // Throws both for an absent attribute and for a stored null.
        Object val = attrVals.get(attributeId);
        if (val == null)
            throw new IllegalArgumentException("no value found for attribute: " + attributeId);

        return val;
    }


    public boolean hasValue(String attributeId)
    {
        return attrVals.containsKey(attributeId);
    }


    public void setValue(String attributeId, Object value)
    {
        attrVals.put(attributeId, value);
    }


    public Map getAttributeValues()
    {
        return Collections.unmodifiableMap(attrVals);
    }

    // ----------------------------------------------------------------
    // containment relationships CRUD
    // ----------------------------------------------------------------

    public InterviewEntityInstance getContainmentParent()
    {
        return this.containmentParent;
    }


    /**
     * Keeps both sides consistent by detaching from the old parent's list before attaching to the
     * new one. Passing null only detaches. Setting the same parent again moves this instance to
     * the end of that parent's list.
     */
    public void setContainmentParent(InterviewEntityInstance parentInstance)
    {
        InterviewEntityInstance oldParent = this.containmentParent;
        if (oldParent != null)
            oldParent.removeChildInstance(this);

        this.containmentParent = parentInstance;
        if (this.containmentParent != null)
            containmentParent.addChildInstance(this);
    }


    public void setContainmentComplete(String childEntityId,
                                       boolean complete)
    {
        containmentCompletenessMap.put(childEntityId,
                                       complete ? Boolean.TRUE
                                                : Boolean.FALSE);
    }


    /**
     * Live key set. It can include entity ids whose list has become empty after removals.
     */
    public Set getChildEntityIds()
    {
        return containedInstances.keySet();
    }


    public Map getContainmentCompletenessMap()
    {
        return Collections.unmodifiableMap(containmentCompletenessMap);
    }


    public List getChildInstances(String entityId)
    {
        List childInstancesForEntity = (List) containedInstances.get(entityId);
        if (childInstancesForEntity == null)
            return Collections.EMPTY_LIST;
        else
            return Collections.unmodifiableList(childInstancesForEntity);
    }


    void addChildInstance(InterviewEntityInstance childInstance)
    {
        String childEntityId = childInstance.getEntityId();

        // Fetch the list of child instances of the child's entity
        // contained under this entity instance.
        List containedInstanceList = (List) containedInstances.get(childEntityId);
        if (containedInstanceList == null)
        {
            containedInstanceList = new ArrayList();
            containedInstances.put(childEntityId, containedInstanceList);
        }

        // No need to store more than one instance
        if (!containedInstanceList.contains(childInstance))
            containedInstanceList.add(childInstance);
    }


    void removeChildInstance(InterviewEntityInstance childInstance)
    {
        String childEntityId = childInstance.getEntityId();

        // Fetch the list of child instances of the child's entity
        // contained under this entity instance.
        List containedInstanceList = (List) containedInstances.get(
                childEntityId);
        // The list exists here because this child was added under the same entity id when this
        // instance became its parent.
        containedInstanceList.remove(childInstance);
    }

    // ----------------------------------------------------------------
    // relationship instance CRUD
    // ----------------------------------------------------------------

    public void addRelationship(Relationship rel,
                                InterviewEntityInstance target,
                                byte status)
    {
        // The relationship's source entity name must equal this instance's entity id, otherwise
        // this throws InterviewDataException.
        if (!rel.getSourceEntity().getName().equals(getEntityId()))
            throw new InterviewDataException("Relationship source is '" +
                                             rel.getSourceEntity().getName() +
                                             "' but was expected to be '" +
                                             getEntityId() + "'");
        else
        {
            InterviewRelationshipInstance iRel =
                new InterviewRelationshipInstance(rel.getName(),
                                                  target,
                                                  status);
            addRelationship(iRel);
        }
    }


    public void addRelationship(String id,
                                InterviewEntityInstance target,
                                byte status)
    {
        addRelationship(new InterviewRelationshipInstance(id,
                                                          target,
                                                          status));
    }


    /**
     * Sets this instance as the source and records the link on the target's incoming list.
     * Duplicates are not checked, so adding the same link twice lists it twice. An unknown (null)
     * relationship becomes a new list.
     */
    public void addRelationship(InterviewRelationshipInstance relationshipInstance)
    {
        relationshipInstance.setSourceEntity(this);
        List relationships = (List) relns.get(relationshipInstance.getId());
        if (relationships == null)
        {
            relationships = new ArrayList();
            relns.put(relationshipInstance.getId(),
                      relationships);
        }
        relationships.add(relationshipInstance);
        relationshipInstance.getTarget()
                .addTargetRels(relationshipInstance);
    }


    /**
     * Discards any instances held for this relationship, marking it as known and empty.
     */
    public void setEmptyRelationship(Relationship reln)
    {
        relns.put(reln.getName(),
                  new ArrayList(0));
    }


    public void setEmptyRelationship(String relId)
    {
        relns.put(relId,
                  new ArrayList(0));
    }


    public void setUnknownRelationship(Relationship reln)
    {
        relns.put(reln.getName(),
                  null);
    }


    public void setUnknownRelationship(String relId)
    {
        relns.put(relId,
                  null);
    }


    /**
     * Returns null both for an unknown and for an unset relationship.
     */
    public List getRelationships(Relationship reln)
    {
        List relns = (List) this.relns.get(reln.getName());
        if (relns == null)
            return null;
        else
            return Collections.unmodifiableList(relns);
    }


    public List getRelationships(String relnID)
    {
        return Collections.unmodifiableList((List) relns.get(relnID));
    }


    /**
     * Flattens all relationships into a new snapshot list, skipping unknown ones.
     */
    public List getRelationships()
    {
        List relationships = new ArrayList();
        for (Object obj : relns.values())
        {
            List value = (List) obj;
            if (value != null)
                relationships.addAll((List) obj);
        }
        return Collections.unmodifiableList(relationships);
    }


    public Map getRelationshipsById()
    {
        return Collections.unmodifiableMap(relns);
    }


    public void removeRelationship(
            InterviewRelationshipInstance relnInst)
    {
        List insts = (List) relns.get(relnInst.getId());
        if (insts == null)
            throw new InterviewDataException(
                    "Relationship instance :" + relnInst + " does not exist.");
        insts.remove(relnInst);
    }


    public void removeRelationship(String id,
                                   InterviewEntityInstanceIdentifier target)
    {
        removeRelationship(getRelationship(id,
                                           target));
    }


    public InterviewRelationshipInstance getRelationship(String id,
            InterviewEntityInstanceIdentifier target)
    {
        InterviewRelationshipInstance targetInstance = findRelationship(id,
                target);
        if (targetInstance == null)
            throw new InterviewDataException(
                    "Relationship instance '" + id +
                    "' with target '" + target.toString() +
                    "' does not exist.");
        else return targetInstance;
    }


    /**
     * Removes the key entirely, so the relationship becomes unset rather than empty.
     */
    public void removeAllRelationship(String id)
    {
        relns.remove(id);
    }


    /**
     * Returns the first instance whose target has this identifier. Returns null when the
     * relationship is unset, unknown or has no such target.
     */
    public InterviewRelationshipInstance findRelationship(String id,
            InterviewEntityInstanceIdentifier target)
    {
        List insts = (List) relns.get(id);
        if (insts != null)
        {
            for (Object oReln : insts)
            {
                if (
                        ((InterviewRelationshipInstance) oReln).getTarget()
                                .getIdentifier()
                                .equals(target))
                    return (InterviewRelationshipInstance) oReln;
            }
        }
        return null;
    }


    public boolean hasRelationship(String id,
                                   InterviewEntityInstanceIdentifier target)
    {
        return findRelationship(id,
                                target) != null;
    }

    public List getTargetRels()
    {
        return Collections.unmodifiableList(targetRels);
    }


    void addTargetRels(InterviewRelationshipInstance rel)
    {
        if (!ident.equals(rel.getTarget()
                .getIdentifier()))
            throw new IllegalArgumentException(
                    "Relationship target does not match this entity instance");
        else
            targetRels.add(rel);
    }

    void removeTargetRel(InterviewRelationshipInstance rel)
    {
        targetRels.remove(rel);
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
        // The status appears as its numeric code, for example 1 for ADD.
        buffer.append(status);
        buffer.append("; rels = ");
        buffer.append(getRelationships()
                              .toString());
        return buffer.toString();
    }
}
