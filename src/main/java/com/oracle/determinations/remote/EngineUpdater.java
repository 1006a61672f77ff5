package com.oracle.determinations.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.List;

/**
 * The set and delete calls describe changes that apply() carries out. They act on the current
 * entity instance: enterEntityInstance makes an instance current and leaveEntityInstance returns
 * to the one current before it, so every enter is paired with one leave.
 */
public interface EngineUpdater {

    /**
     * Makes the instance of the entity that the data describes the current one, finding it (or
     * creating it within the instance of its containment parent).
     *
     * @return True if there is an instance to update, otherwise false.
     */
    boolean enterEntityInstance(Entity entity, EntityInstanceData entInstData);

    /**
     * Returns to the entity instance that was current before the matching enterEntityInstance.
     */
    void leaveEntityInstance();

    /**
     * Sets the value for the related relationship.
     */
    void setRelationship(Relationship baseRel, List entityLabels);

    /**
     * Sets the value for the attribute.
     */
    void setValue(Attribute baseAtt, Object value);

    /**
     * Deletes the specified entity instance.
     *
     * @param instance The instance to be deleted.
     */
    void deleteEntityInstance(EntityInstance instance);

    /**
     * Applies all changes made by this engine updater.
     *
     * @return the errors met while the changes were made and applied.
     */
    List<ErrorData> apply();

    /**
     * Marks whether all instances of a contained entity of the current instance are collected.
     *
     * @param entity           The contained entity.
     * @param isEntityComplete True if the entity's instances are complete.
     */
    void setContainmentComplete(Entity entity, boolean isEntityComplete);
}
