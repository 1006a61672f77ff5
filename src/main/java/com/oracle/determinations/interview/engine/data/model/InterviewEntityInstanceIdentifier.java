/*
 * Names an entity instance by entity id and instance name, built from a rule-engine instance or
 * from two strings, and finds that instance again through an interview session. An instance of the
 * rulebase's global entity gets the id and name "global", so it equals GLOBAL_IDENTIFIER. Equality
 * and hashing use both fields.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.util.RuleSessionUtils;

/**
 * Identifies an entity instance by its entity id and instance name.
 *
 * @see EntityInstance
 */
public final class InterviewEntityInstanceIdentifier
{
    public static final InterviewEntityInstanceIdentifier GLOBAL_IDENTIFIER = new InterviewEntityInstanceIdentifier("global","global");

    private final String id;
    private final String name;


    public InterviewEntityInstanceIdentifier(EntityInstance inst)
    {
        // The global entity is found by identity against the rulebase's global entity, and its own
        // name is ignored.
        if (inst.getEntity() == inst.getEntity().getRulebase().getGlobalEntity())
        {
            this.id = "global";
            this.name = "global";
        }
        else
        {
            this.id = inst.getEntity()
                    .getName();
            this.name = inst.getName();
        }
    }


    public InterviewEntityInstanceIdentifier(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getEntityId()
    {
        return this.id;
    }


    public String getInstanceName()
    {
        return this.name;
    }


    public EntityInstance findEntityInstance(
            InterviewSession iSession)
    {
        // An unknown entity id gives null instead of an exception.
        Entity ent = iSession.getRulebase().getRulebase().getEntity(id);
        if (ent != null)
        {
            return ent.getEntityInstance(iSession.getRuleSession(),
                                         name);
        }
        else return null;
    }


    public EntityInstance getEntityInstance(InterviewSession iSession)
    {
        return new InterviewInstanceIdentifier(getEntityId(), getInstanceName()).getEntityInstance(iSession);
    }


    @Override
    public int hashCode()
    {
        int result;
        // Null fields hash as 0, and the 31 multiplier mixes the id and name into one value.
        result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        // Both fields are compared case-sensitively, and only against this class, so an
        // InterviewInstanceIdentifier with the same strings is not equal.
        return obj instanceof InterviewEntityInstanceIdentifier &&
                this.id.equals(((InterviewEntityInstanceIdentifier) obj).getEntityId()) &&
                this.name.equals(((InterviewEntityInstanceIdentifier) obj).getInstanceName());
    }


    @Override
    public String toString()
    {
        // For example, the global identifier prints as global[global].
        return id + "[" + name + "]";
    }


    /**
     * Matches when the instance's entity name equals the id and its instance name equals the name.
     */
    public boolean isIdentifier(EntityInstance instance)
    {
        return isEntity(instance.getEntity()) && instance.getName().equals(name);
    }


    public boolean isEntity(Entity entity)
    {
        return entity.getName().equals(id);
    }
}
