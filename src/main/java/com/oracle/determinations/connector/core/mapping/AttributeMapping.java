/*
 * Binds one OPA attribute (its OPA id) to a field of the table its entity mapping is bound to (its
 * hub id). getAttributeForMapping first resolves the containing entity in the rulebase through
 * EntityMapping.getEntityForMapping, then the attribute within it, so a missing entity or
 * attribute ends in a MappingException.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

public class AttributeMapping extends MappingInfo {

    private final EntityMapping entityMapping;
    /**
     * Final because EntityMapping.addAttr files the mapping into its after-submit or load map by
     * this flag when it is added.
     */
    private final boolean populateAfterSubmit;


    public AttributeMapping(String hubId, String opaId, EntityMapping entity) {
        this(hubId, opaId, entity, false);
    }

    public AttributeMapping(String hubId, String opaId, EntityMapping entity, boolean populateAfterSubmit) {
        super(hubId, opaId);
        this.populateAfterSubmit = populateAfterSubmit;
        this.entityMapping = entity;
    }

    /** The field of the table that this attribute is bound to. */
    public String getFieldName() { return getHubId(); }

    public String getAttributeId() { return getOPAId(); }

    public EntityMapping getEntityMapping() { return entityMapping; }

    /** Same as getEntityMapping. */
    public EntityMapping getContainingEntityMapping() { return entityMapping; }

    public boolean isPopulateAfterSubmit() {
        return populateAfterSubmit;
    }

    public Attribute getAttributeForMapping(Rulebase rb) {
        // getEntityForMapping throws on a missing entity, so only the attribute lookup can yield
        // null here.
        Attribute attr =  entityMapping.getEntityForMapping(rb).getAttribute(getOPAId());
        if (attr == null)
            throw new MappingException("Attribute '" + super.getOPAId() + "' mapped to field '" + super.getHubId() + "' in table '" + entityMapping.getHubId() + "' not exist.");

        return attr;
    }
}
