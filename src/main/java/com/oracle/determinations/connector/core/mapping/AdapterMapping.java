package com.oracle.determinations.connector.core.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Provides mapping information for a single direction of mapping; input or output.
 *
 */
public class AdapterMapping {


    private final MappingType dir;
    private boolean optional = false;
    /** The hub table of the mapping's context (service cloud). */
    private String hubTableId;
    /** The relationship from the identity entity to this mapping's global entity (service cloud). */
    private String relToIdentity;
    /**
     * OPA ids are unique, a later add replacing the earlier one; a hub id may hold several entity
     * mappings, in the order added.
     */
    private final HashMap<String, EntityMapping> entitiesByOPAId = new HashMap<>();
    private final HashMap<String, List<EntityMapping>> entitiesByHubId = new HashMap<>();

    /**
     * Constructs the mapping context with the specified direction.  The {@link #getDirection()}
     * will return the specified direction.
     * @param direction The direction that this mapping context represents.
     */
    public AdapterMapping(MappingType direction) {
        this.dir = direction;
    }

    public EntityMapping addEntity(String hubId, String opaId) {
        EntityMapping entity = new EntityMapping(hubId, opaId, this);
        // Adding an OPA id again replaces it here, while both mappings remain in the hub-id list.
        entitiesByOPAId.put(opaId, entity);
        List<EntityMapping> hubIdEntityList = entitiesByHubId.get(hubId);
        if (hubIdEntityList == null) entitiesByHubId.put(hubId, hubIdEntityList = new ArrayList<>());

        hubIdEntityList.add(entity);
        return entity;
    }

    /**
     * A live view of the map values, not a copy.
     */
    public Collection<EntityMapping> getEntities() { return entitiesByOPAId.values(); }

    public EntityMapping getEntityByOpaId(String opaId) { return entitiesByOPAId.get(opaId); }

    /** The mapping of the entity with the given OPA id, or null. */
    public EntityMapping getEntity(String entityId) { return entitiesByOPAId.get(entityId); }

    /** The entity mappings bound to the given table, or null when none is. */
    public List<EntityMapping> getTableMappings(String tableName) { return entitiesByHubId.get(tableName); }

    /** The last entity mapping bound to the given table, or null. */
    public EntityMapping getMappingByTableName(String tableName) { return getEntityByHubId(tableName); }

    /**
     * Returns null when no entity is mapped to the hub id.
     */
    public List<EntityMapping> getEntityListByHubId(String hubId) { return entitiesByHubId.get(hubId); }

    /**
     * Gets the last entity mapping added for a hubId, recognising that multiple entity mappings can now exist.
     * @param hubId Thehub id value.
     * @return The Entity mapping for the hubId
     * @deprecated
     */
    @Deprecated
    public EntityMapping getEntityByHubId(String hubId) {
        List<EntityMapping> entities = entitiesByHubId.get(hubId);
        // Returns the most recently added mapping for the hub id, or null when there is none.
        if (entities != null && !entities.isEmpty())
            return entities.get(entities.size() - 1);
        else
            return null;

    }

    /**
     * The global entity is found by the fixed OPA id "global", the same id EntityInstanceMapping
     * checks.
     */
    public EntityMapping getGlobalEntityMapping() { return getEntityByOpaId("global"); }

    public MappingType getDirection() {
        return dir;
    }

    public MappingType getType() {
        return dir;
    }

    public String getHubTableId() { return hubTableId; }

    public void setHubTableId(String hubTableId) { this.hubTableId = hubTableId; }

    public String getRelToIdentity() { return relToIdentity; }

    public void setRelToIdentity(String relToIdentity) { this.relToIdentity = relToIdentity; }

    public boolean containsEntity(EntityMapping entityMapping) { return entitiesByOPAId.containsValue(entityMapping); }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Each add puts into both maps, so checking the hub-id map alone is enough.
     */
    public boolean isEmpty() { return entitiesByHubId.isEmpty(); }
}
