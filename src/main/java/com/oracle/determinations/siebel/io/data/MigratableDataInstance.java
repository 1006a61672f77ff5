package com.oracle.determinations.siebel.io.data;

/**
 * An interface for migratable data instances to implement.
 */
public interface MigratableDataInstance
{
    /**
     * Creates a new field instance on the specified parent entity instance.
     *
     * @param parentEntityName The name of the parent entity.
     * @param fieldName The name of the field to create.
     * @param dataType The data type of the field.
     *
     * @return The newly created field.
     */
    DataFieldInstance createFieldInstanceOnParentEntityInstance(String parentEntityName, String fieldName, byte dataType);

    /**
     * Retrieves a migrated field instance, if any, by name.
     *
     * @param fieldName The name of the field to find.
     *
     * @return The field, or null.
     */
    DataFieldInstance getMigratedFieldInstanceByName(String fieldName);

}
