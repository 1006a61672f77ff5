package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.FileAttachmentsConfig;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EntityMapping extends MappingInfo {

    /**
     * Attributes are split by populateAfterSubmit into attributesByHubId and
     * popAfterSubmitAttrsByHubId; attributesByOpaName holds both kinds, a repeated OPA id
     * replacing the earlier entry there.
     */
    private final HashMap<String, RelationshipMapping> relationshipsByOpaName = new HashMap<>();
    private final HashMap<String, AttributeMapping> attributesByOpaName = new HashMap<>();
    private final HashMap<String, RelationshipMapping> relationshipsByHubId = new HashMap<>();
    private final HashMap<String, List<AttributeMapping>> attributesByHubId = new HashMap<>();
    private final HashMap<String, List<AttributeMapping>> popAfterSubmitAttrsByHubId = new HashMap<>();
    private final List<RelationshipMapping> relationships = new LinkedList<>();
    private final AdapterMapping m_Context;
    private QueryExpression tableQuery;
    private FileAttachmentsConfig fileAttachmentsConfig;
    private int queryLimit;




    public EntityMapping(String hubId, String opaId, AdapterMapping context) {
        super(hubId, opaId);
        m_Context = context;

    }

    public AdapterMapping getContext() { return m_Context; }

    public AdapterMapping getAdapterMapping() { return m_Context; }

    /** The file attachments of this entity's records (service cloud), or null. */
    public FileAttachmentsConfig getFileAttachmentsConfig() { return fileAttachmentsConfig; }

    public void setFileAttachmentsConfig(FileAttachmentsConfig fileAttachmentsConfig) { this.fileAttachmentsConfig = fileAttachmentsConfig; }

    /** Same as getAttributes. */
    public List<AttributeMapping> getAttrList() { return getAttributes(); }

    /** Same as getRelationships. */
    public List<RelationshipMapping> getRelnList() { return getRelationships(); }

    /** Same as getAfterSubmitAttributes. */
    public List<AttributeMapping> getLoadAfterSubmitAttributes() { return getAfterSubmitAttributes(); }

    public boolean hasLoadAfterSubmitAttributes() { return !popAfterSubmitAttrsByHubId.isEmpty(); }

    /** The table that this entity is bound to. */
    public String getTableName() { return getHubId(); }

    public String getEntityId() { return getOPAId(); }

    /** The query that selects this entity's rows when they are loaded on demand, or null. */
    public QueryExpression getTableQuery() { return tableQuery; }

    public void setTableQuery(QueryExpression tableQuery) { this.tableQuery = tableQuery; }

    /** The most rows one query loads; 0 for no limit. */
    public int getQueryLimit() { return queryLimit; }

    public void setQueryLimit(int queryLimit) { this.queryLimit = queryLimit; }

    /** The attributes bound to the given field (read on load), or null. */
    public List<AttributeMapping> getFieldMappings(String fieldName) { return attributesByHubId.get(fieldName); }

    /** The populate-after-submit attributes bound to the given field, or null. */
    public List<AttributeMapping> getAfterSubmitFields(String fieldName) { return popAfterSubmitAttrsByHubId.get(fieldName); }

    /** All attributes populated after a submit. */
    public List<AttributeMapping> getAfterSubmitAttributes() {
        List<AttributeMapping> attrs = new ArrayList<>();
        for (List<AttributeMapping> attrMapList : popAfterSubmitAttrsByHubId.values()) {
            attrs.addAll(attrMapList);
        }
        return attrs;
    }

    public RelationshipMapping getRelationshipMapping(String relationshipId) { return relationshipsByOpaName.get(relationshipId); }

    public RelationshipMapping getLinkMapping(String linkName) { return relationshipsByHubId.get(linkName); }

    public List<AttributeMapping> getInputAttributes() {
        // An INPUT context reads the ordinary attributes; an OUTPUT context reads back only the
        // populate-after-submit ones.
        if (m_Context.getDirection() == MappingType.INPUT) {
            return getAttributes();
        } else {
            List<AttributeMapping> attrs = new ArrayList<>(popAfterSubmitAttrsByHubId.size() + 2);
            for (List<AttributeMapping> attrMapList : popAfterSubmitAttrsByHubId.values()) {
                attrs.addAll(attrMapList);
            }
            return attrs;
        }

    }

    public List<AttributeMapping> getAttributes() {
        // Order follows HashMap iteration over hub ids, not insertion order; the capacity is only
        // a sizing hint.
        List<AttributeMapping> attrs = new ArrayList<>(attributesByHubId.size() + 5);
        for (List<AttributeMapping> attrMapList : attributesByHubId.values()) {
            attrs.addAll(attrMapList);
        }
        return attrs;
    }

    public List<AttributeMapping> getInputAttributesByHubId(String hubName) {
        if (m_Context.getDirection() == MappingType.INPUT) {
            // Returns null when nothing is mapped to the hub name, and the live list otherwise.
            return attributesByHubId.get(hubName);
        } else {
            return popAfterSubmitAttrsByHubId.get(hubName);
        }
    }

    public HashMap<String, List<AttributeMapping>> getAttributesByHubIdMapClone() {
        if (m_Context.getDirection() == MappingType.INPUT) {
            // Shallow clone: the lists inside are shared with this mapping, so changing one
            // changes both.
            return (HashMap<String, List<AttributeMapping>>) attributesByHubId.clone();
        } else {
            return (HashMap<String, List<AttributeMapping>>) popAfterSubmitAttrsByHubId.clone();
        }

    }


    /**
     * Always the ordinary map, whatever the direction; populate-after-submit attributes are never
     * returned.
     */
    public List<AttributeMapping> getAttributesByHubId(String hubName) {
        return attributesByHubId.get(hubName);
    }


    public RelationshipMapping getRelByOpaName(String relName) {
        return relationshipsByOpaName.get(relName);
    }

    public RelationshipMapping getRelByHubId(String hubName) {
        return relationshipsByHubId.get(hubName);
    }


    public List<RelationshipMapping> getRelationships() { return relationships; }




    public AttributeMapping getAttrByOpaName(String attrName) {
        return attributesByOpaName.get(attrName);
    }

    /**
     * Adds an attribute to this entity.
     * @param hubId The hubId of the attribute.
     * @param opaId The OPA id of the attribute.
     * @return The newly created attribute mapping.
     */
    public AttributeMapping addAttr(String hubId, String opaId) {
        return addAttr(hubId, opaId, false);
    }

    /**
     * Adds an attribute mapping to this entity.  When added, the attribute will appear at the end of the attributes
     * and is appended to the maps within the entity mapping.
     *
     * @param hubId The hubId of the attribute.
     * @param opaId The OPA id of the attribute.
     * @param populateAfterSubmit Indicates whether or not this attribute is to be populated after the submit or not.
     * @return The newly created attribute mapping.
     */
    public AttributeMapping addAttr(String hubId, String opaId, boolean populateAfterSubmit) {
        AttributeMapping attr = new AttributeMapping(hubId, opaId, this, populateAfterSubmit);
        // A hub id may carry several attributes, hence a list per hub id rather than a single
        // entry.
        attributesByOpaName.put(attr.getOPAId(), attr);

        List<AttributeMapping> opaIds;
        if (attr.isPopulateAfterSubmit()) {
            if ((opaIds = popAfterSubmitAttrsByHubId.get(attr.getHubId())) == null) {
                opaIds = new ArrayList<>(3);
                popAfterSubmitAttrsByHubId.put(attr.getHubId(), opaIds);
            }
        } else {
            if ((opaIds = attributesByHubId.get(attr.getHubId())) == null) {
                opaIds = new ArrayList<>(3);
                attributesByHubId.put(attr.getHubId(), opaIds);
            }
        }

        opaIds.add(attr);


        return attr;
    }

    /**
     * A repeated hub or OPA id replaces the earlier map entry, but the list keeps every
     * relationship added.
     */
    public RelationshipMapping addRel(String relHubId, String relOpaId, String targetTableHubId, String targetTableOpaId) {
        RelationshipMapping rel = new RelationshipMapping(relHubId, relOpaId, targetTableHubId, targetTableOpaId, this);
        relationshipsByHubId.put(relHubId, rel);
        relationshipsByOpaName.put(relOpaId, rel);
        relationships.add(rel);
        return rel;
    }

    /**
     * Throws instead of returning null when the rulebase has no entity with this OPA id.
     */
    public Entity getEntityForMapping(Rulebase rb) {
        Entity ent = rb.getEntity(super.getOPAId());
        if (ent == null)
            throw new MappingException("Entity '"+ super.getOPAId() + "' mapped to table '" + super.getHubId()  + "' does not exist.");

        return ent;
    }

}
