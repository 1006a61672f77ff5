package com.oracle.determinations.engine;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the instances of entities that the policy model loads from outside (a data adaptor or
 * connector). A session is given one when it is created; without one such entities stay empty.
 */
public interface ExternalEntityHandler
{
    /**
     * Returns, for each parent instance and its parameter values, the instances of the named entity
     * that belong to it.
     */
    List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets);

    /**
     * Fills in the attribute values of instances created from the sets returned above.
     */
    void populateExternalInstances(EntityInstance[] instancesToPopulate);

    /**
     * The instances of the named entity for one parent instance.
     */
    default ExternalEntitySet getExternalInstances(EntityInstance parentInstance, String entityName, Object[] parameters)
    {
        List<ExternalEntitySet> sets = getExternalInstances(entityName,
            Collections.singletonList(parentInstance), Collections.singletonList(parameters));
        return sets == null || sets.isEmpty() ? new ExternalEntitySet(null, new String[0]) : sets.get(0);
    }
}
