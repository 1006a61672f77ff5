package com.oracle.determinations.connector.core.servicecloud.utilities;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.mapping.RelationshipMapping;

/**
 * Utilities for examining and using the mapping information parsed
 * from the mapping file
 */
public class MappingUtilities
{
    /**
     * Same as getHubTableforOpaEntity.
     */
    public static HubTable getTableForMapping(ConnectorMapping mapping, EntityMapping entity)
    {
        return getHubTableforOpaEntity(mapping, entity);
    }

    /**
     * Retrieves the hub-opa mapping for a given OPA entity
     * 
     * @param mapping    mapping object created from parsing the mapping file
     * @param entity    OPA entity mapping
     * 
     * @return hub table which OPA entity maps to
     */
    public static HubTable getHubTableforOpaEntity(ConnectorMapping mapping, EntityMapping entity)
    {
        // A table missing for the entity's hub id is raised as OPA-RN-104, so callers never
        // receive null.
        HubTable table=mapping.getHubTable(entity.getHubId());
        
        if (table==null)
            throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for entity '"+ entity.getOPAId() + "'.");
        
        return table;
    }
    
    /**
     * Retrieves the hub-opa mapping for a given OPA attribute
     * 
     * @param mapping    mapping object created from parsing the mapping file
     * @param attribute    OPA attribute mapping
     * 
     * @return hub table field which OPA attribute maps to
     */
    public static HubField getHubFieldforOpaAttribute(ConnectorMapping mapping, AttributeMapping attribute)
    {
        // The field is searched only in the table of the attribute's containing entity, not across
        // all hub tables.
        HubTable table=mapping.getHubTable(attribute.getContainingEntityMapping().getHubId());
        
        HubField field=null;
        if (table==null)
            throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for entity '"+ attribute.getContainingEntityMapping().getOPAId() + "'.");
        else 
        {
            // Both a missing table and a missing field raise OPA-RN-104, so the returned field is
            // never null.
            field=table.getField(attribute.getHubId());
            if (field==null)
                throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for attribute '"+ attribute.getOPAId() + "'.");
        }
        
        return field;
    }
    
    /**
     * Retrieves the hub-opa mapping for a given OPA relationship
     * 
     * @param mapping    mapping object created from parsing the mapping file
     * @param relationship    OPA relationship mapping
     * 
     * @return hub table relationship which OPA relationship maps to
     */
    public static HubRelationship getHubRelforOpaRel(ConnectorMapping mapping, RelationshipMapping relationship)
    {
        // The relationship is looked up on the source entity's table, the table the relationship
        // starts from.
        HubTable table=mapping.getHubTable(relationship.getSourceEntity().getHubId());
        
        HubRelationship hubRelationship=null;
        if (table==null)
            throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub table mapping for OPA entity '"+ relationship.getSourceEntity().getOPAId() + "'.");
        else 
        {
            // The error names both the OPA id and the hub id, to tell an unmapped relationship
            // from a missing one.
            hubRelationship=table.getRelByName(relationship.getHubId());
            if (hubRelationship==null)
                throw new ServiceCloudConnectorError("OPA-RN-104", "Cannot find hub relationship mapping for OPA relationship '"+ relationship.getOPAId()+"' mapped to '"+ relationship.getHubId()+"'");
        }
        
        return hubRelationship;
    }
    
    /**
     * Returns the name of the primary key of the database table
     * to which the global identity of the Determinations application is mapped
     * for the RightNow connector
     * 
     * @param mapping    RightNow mapping
     * 
     * @return    name of the primary key of the database table
     *             to which the global identity is mapped
     */
    public static String getIdentityPK(ConnectorMapping mapping)
    {
        // Precondition: the identity mapping's table id names a mapped table that has a primary
        // key.
        HubTable globalIdentityTable = mapping.getHubTable(mapping.getIdentityMapping().getHubTableId());
        return globalIdentityTable.getPrimaryKey().getName();
    }
    
    /**
     * Returns the name of the primary key of the argument table
     * 
     * @param mapping    RightNow mapping
     * @param tableID id of the hub table
     * 
     * @return    name of the primary key of the given database table
     */
    public static String getPK(ConnectorMapping mapping, String tableID)
    {
        // Precondition: tableID names a mapped table with a primary key.
        return mapping.getHubTable(tableID).getPrimaryKey().getName();
    }
    
    /** Returns the key linking the input table to the identity table: the identity
     * primary key when both are the same table, otherwise the foreign key field of
     * the input mapping's relationship to the identity
     * 
     * @param mapping    RightNow mapping
     * 
     * @return name of the key linking the input table to the identity table
     */
    public static String getInputFK(ConnectorMapping mapping) {
        HubTable globalIdentityTable=mapping.getHubTable(mapping.getIdentityMapping().getHubTableId());
        HubTable globalInputTable=mapping.getHubTable(mapping.getInputMapping().getHubTableId());
        
        // Tables count as the same only when both name and namespace match. Equal names in
        // different namespaces take the relationship path below.
        if (globalIdentityTable.getName().equals(globalInputTable.getName()) &&
                globalIdentityTable.getNamespace().equals(globalInputTable.getNamespace()))
            return globalIdentityTable.getPrimaryKey().getName();
        
        // The relationship named by the input mapping is looked up on the identity table, and its
        // foreign key field is returned instead of a primary key.
        String identityRelName=mapping.getInputMapping().getRelToIdentity();
        HubRelationship relationship=globalIdentityTable.getRelByName(identityRelName);
        return relationship.getForeignKeyField();
    }
}
