package com.oracle.determinations.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.List;

/**
 * The set and delete calls describe changes that apply() carries out.
 * updateContainedEntitiesCollectedState is meant to run only after every entity instance in the
 * model has been updated.
 */
public interface EngineUpdater {

    /**
     * Moves the entity instance that this updater is for to the specified model entity.
     *
     * @return True if the move was successful, otherwise false.
     */
    boolean moveToEntityInstance(Entity newEntityInstance, EntityInstanceData oldInstance, EntityInstanceData newInstance);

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
     * @return A list of EntityInstance objects for which values have been calculated.
     */
    List apply();

    /**
     * Updates the contained entities for all collected relationships on an entity instance of this updater. Call this
     * method after all entity instances in the model have been updated.
     *
     * @param entity         The entity type of the instance.
     * @param instanceData   The entity instance data.
     */
    void updateContainedEntitiesCollectedState(Entity entity, EntityInstanceData instanceData);
}
