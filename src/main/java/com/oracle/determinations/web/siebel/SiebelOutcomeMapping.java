package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.siebel.io.data.decision.SiebelOutcomeStyle;
import com.siebel.www.xml.OPAMapping.Entity;
import com.siebel.www.xml.OPAMapping.Mapping;
import com.siebel.www.xml.OPAMapping.Outcome;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Caches, per entity name, the attribute and relationship outcomes listed in the mapping, with
 * each one's decision report style. It is filled once in the constructor and only read afterwards.
 */
public final class SiebelOutcomeMapping {


    /**
     * Keyed by entity name and holding EntityOutcomeRequests values. A name absent here means the
     * mapping requests no outcomes for that entity.
     */
    private final HashMap outcomes = new HashMap();

    private static final String ATTRIBUTE_OUTCOMETYPE = "Attribute";
    private static final String RELATIONSHIP_OUTCOMETYPE = "Relationship";
    private static class EntityOutcomeRequests{
        /**
         * Outcome name to decision report style as given in the mapping. The style may be null,
         * and the name still counts as mapped.
         */
        public Map<String, String> attributeNames = new HashMap<String,String>() ;
        public Map<String, String> relationshipNames = new HashMap<String,String>();

    }

    public SiebelOutcomeMapping(Mapping mapping){
        buildOutcomeMapping(mapping);
    }
    
    private static final Logger log = Logger.getLogger(SiebelOutcomeMapping.class);

    
    /**
     * Gets the DS outcome that should be used to output an attribute, given
     * the OPA mapping outcome.
     * @param attribute Attribute to get the GPA outcome for.
     * @return DS outcome to use to output attribute. Null means no
     * attribute should be output.
     */
    public String getDecisionReportStyle(Attribute attribute)
    {
        String style = null;
        String rawStyle = null;
        try {
            // Keyed by the attribute's own entity. A style from the mapping takes priority over
            // the DSAutoAdd property.
            EntityOutcomeRequests entityRequests = (EntityOutcomeRequests)outcomes.get(attribute.getEntity().getName());
            if (entityRequests != null && entityRequests.attributeNames != null) {
                String mapStyle = entityRequests.attributeNames.get(attribute.getName());
                rawStyle = mapStyle;
                // An invalid style from the mapping throws IllegalArgumentException; the catch
                // below then makes the method return null without trying DSAutoAdd.
                style = SiebelOutcomeStyle.getDeterminationsServerOutcomeStyleFromString(mapStyle);
            }
            // Reached when the entity or attribute is unmapped, or mapped with no style.
            if (style == null) {
                // ok we didn't have a style from the mapping file. Check the rules model

                // check if we are auto adding the object by rule model property
                String autoAdd = attribute.getPropertyValue("DSAutoAdd");
                // A blank DSAutoAdd, or one explicitly set to none, leaves the style null.
                if (autoAdd != null && autoAdd.trim().length() > 0 && !SiebelOutcomeStyle.isExplictNone(autoAdd)) {
                    rawStyle = autoAdd;
                    style = SiebelOutcomeStyle.getDeterminationsServerOutcomeStyleFromString(autoAdd);
                }
            }
        } catch (IllegalArgumentException e) {
            log.error("Decision report property detected, but value " + rawStyle + " is not a valid outcome");
            style = null;
        }
        return style;
    }

    /**
     * Gets the DS outcome that should be used to output a relationship, given
     * the OPA mapping outcome.
     * @param rel Relationship to get the GPA outcome for.
     * @return DS outcome to use to output relationship. Null means no
     * relationship should be output.
     */
    public String getDecisionReportStyle(Relationship rel) {
        String style = null;
        // Keyed by the relationship's source entity. Unlike the attribute lookup, the mapped style
        // is returned as stored, without conversion.
        EntityOutcomeRequests entityRequests = (EntityOutcomeRequests)outcomes.get(rel.getSourceEntity().getName());
        if(entityRequests!=null && entityRequests.relationshipNames!=null) {
            style =  entityRequests.relationshipNames.get(rel.getName());
        }

        if (style == null) {
            // check if we are auto adding this relationship by rule model property.
            String autoAdd = rel.getPropertyValue("DSAutoAdd");
            if (autoAdd != null && autoAdd.trim().length() > 0 && !SiebelOutcomeStyle.isExplictNone(autoAdd)) {
                // Only the DSAutoAdd value is converted here, so an invalid property is logged and
                // the result stays null.
                try {
                    style = SiebelOutcomeStyle.getDeterminationsServerOutcomeStyleFromString(autoAdd);
                } catch (IllegalArgumentException e) {
                    log.error("Auto add property was detected but value " + autoAdd + " is not a valid outcome");
                }
            }
        }


        return style;
    }

    /**
     * Checks whether a given workitem attribute should be output. The following
     * rules are considered:
     *
     * - Unknown values are never output
     *
     * - User set values are output
     *
     * - Inferred values should only be output
     *    - If they're a goal attribute
     *    - If they have a decision report style
     *    - If their entity is inferred and they're not explicitly marked as none
     * @param attr Attribute to check
     * @param inst Entity instance with the attribute
     * @return true if the attribute is to be output, false otherwise.
     */
    public boolean shouldOutputAttribute(Attribute attr, EntityInstance inst)
    {
        boolean output = false;

        // The order of these checks matters. Unknown is tested first so that no later rule can
        // output an unknown value.
        if (attr.isUnknown(inst)) {
            //unknown always means we don't output it.
            output = false;
        } else if (attr.isUserSet(inst)) {
            output = true;
        } else if (attr.getInferencingType() == InferencingType.GOAL_ATTR) {
            output = true;
        } else if (null != getDecisionReportStyle(attr)) {
            output = true;
        } else if ( attr.getEntity().isInferred() ) {
            // attributes of an inferred entity are added automatically unless explicitly marked as none
            String autoAdd = attr.getPropertyValue("DSAutoAdd");
            output = !SiebelOutcomeStyle.isExplictNone(autoAdd);
        }

        if (log.isDebugEnabled()) {
            log.debug("Attribute " + attr.getName() + " for instance " + inst.getIdentifier() +
                " output = " + output);
        }
        return output;
    }

    /**
     * Checks whether a given workitem relationship should be output. The
     * following rules are considered.
     *
     * - Inferred primary containment relationships are output if they're known.
     * - User set relationships are output if they're known.
     * - Other relationships are output only if they're mapped, known and not
     *   explicitly marked as none.
     *
     * @param rel Relationship to check
     * @param inst EntityInstance with the relationship
     * @return true if the relationship is to be output, false otherwise.
     */
    public boolean shouldOutputRelationship(Relationship rel, EntityInstance inst)
    {
        boolean        output;

        // Containment relationships in the primary direction depend only on being known. DSAutoAdd
        // and the mapping are not consulted.
        if (rel.isInferred() && rel.isContainmentRelationship() && rel.isPrimaryDirection()) {
            // Add containment relationships if they're known
            output = rel.isKnown(inst);
            log.debug("Relationship is a containment relationship output ="+output);

        } else if (rel.isUserSet(inst) && rel.isKnown(inst)) {
            // User set relationships are always output if they are known.
            output = true;
            log.debug("Relationship is user set and known.");
        } else {
            // Keyed by the instance's entity, not the relationship's source entity as in
            // getDecisionReportStyle(Relationship).
            EntityOutcomeRequests entityRequests = (EntityOutcomeRequests)outcomes.get(inst.getEntity().getName());
            // A mapped name with a null style still passes this check.
            output = (entityRequests!=null && entityRequests.relationshipNames.containsKey(rel.getName()) && rel.isKnown(inst));
            if (output) {
                // we are outputing via mapping unless explicitly marked as none.
                String autoAdd = rel.getPropertyValue("DSAutoAdd");
                output = !SiebelOutcomeStyle.isExplictNone(autoAdd);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Relationship " + rel.getName() + " for instance " + inst.getIdentifier() +
                    " output = " + output);
        }

        return output;
    }

      /**
     * Builds the cache of attributes and relationships to include in the
     * decisions. It caches only those relationships and attributes that must be
     * explicitly added to the WI.
     *
     * We don't cache attributes that only need to be automatically added.
     */
    private void buildOutcomeMapping(Mapping mapping) {
        // Each entity and outcome array must be non-null. An empty array just adds nothing.
        Entity[] listEntities = mapping.getListOfEntity();
        for(Entity ent:listEntities) {
            String entityName = ent.getEntity2();
            EntityOutcomeRequests requests = new EntityOutcomeRequests();
            Outcome[] listOutcomes = ent.getListOfOutcome();
            for(Outcome outcome:listOutcomes) {
                if(ATTRIBUTE_OUTCOMETYPE.equals(outcome.getOutcomeType())) {
                    // A repeated outcome name keeps the style of its last occurrence.
                    requests.attributeNames.put(outcome.getName(), outcome.getDecisionReportStyle());
                }
                else if(RELATIONSHIP_OUTCOMETYPE.equals(outcome.getOutcomeType())) {
                    requests.relationshipNames.put(outcome.getName(), outcome.getDecisionReportStyle());
                }
                else {
                    // Outcomes of any other type are left out of the cache, so they are never
                    // output through the mapping.
                    log.error("Request to add object '" + outcome.getName() +
                          "' of unrecognized type '" +
                          outcome.getOutcomeType() +
                          "' will not be honored on save.");
                }
            }
            // If an entity name appears twice, the later entry replaces the earlier one whole
            // rather than merging with it.
            outcomes.put(entityName, requests);
        }
    }
}
