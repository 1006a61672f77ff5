/*
 * Serves the public data model of one policy model as a read-only REST resource that answers GET
 * only. A descriptor built from the rulebase mirrors the global entity's publicly named attributes
 * and relationships as a tree of object properties, recursing through containment relationships
 * into their target entities. getPropertyValue then walks that same tree against the live entities
 * to build nested JSON, so only names placed in the tree by populateEntityProperties can appear in
 * a response. The shared static descriptor needs no rulebase and holds only an empty "properties"
 * object.
 */
package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyModelDataModel1227 extends SingularResource {
    
    private static final Logger LOGGER = LogManager.getLogger(PolicyModelDataModel1227.class);
    
    // Singular resource descriptor property names
    private static final String PROPERTY_NAME_NAME = "name";
    /**
     * These names serve as keys in both the descriptor tree and the JSON values, so value lookups
     * such as getSubProperty("properties") depend on the builder using the same strings.
     */
    private static final String PROPERTY_NAME_TYPE = "type";
    private static final String PROPERTY_NAME_PROPERTIES = "properties";
    private static final String PROPERTY_NAME_INFERRED = "inferred";
    private static final String PROPERTY_NAME_REFERENCES = "references";
    private static final String PROPERTY_NAME_CARDINALITY = "cardinality";
    
    // Param property values
    private static final String PROPERTY_VALUE_REFERENCE_RELATIONSHIP = "referenceRelationship";
    /**
     * These fixed strings fill "type" for relationships, while attributes take their "type" from
     * AttributeType.toString instead.
     */
    private static final String PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP = "containmentRelationship";
    
    public static final String RESOURCE_NAME = "data-model"; //$NON-NLS-1$
    
    /**
     * Built with the no-argument constructor, so its "properties" object has no sub-properties; it
     * is shared by every instance and carries no rulebase-specific content.
     */
    public static final PolicyModelDataResourceDescriptor STATIC_DESCRIPTOR = new PolicyModelDataResourceDescriptor();
    
    /**
     * Resolved once in the constructor from the policy model manager, using the deployment's
     * identifier and name.
     */
    private final InterviewRulebase interviewRulebase;
    
    /**
     * Stays null until the first getResourceDescriptor call; it is held per instance because its
     * contents depend on interviewRulebase.
     */
    private PolicyModelDataResourceDescriptor instanceDescriptor = null;
    
    public PolicyModelDataModel1227(Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo) {
        super(RESOURCE_NAME, parentResource);
        interviewRulebase = batchService.getPolicyModelManager().getPolicyModel(rulebaseInfo.getIdentifier(), rulebaseInfo.getName());
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        // The descriptor is built on the first call and reused afterwards; building it walks the
        // whole public entity tree.
        if(instanceDescriptor == null) {
            LOGGER.debug("Initialising instance descriptor");
            instanceDescriptor = new PolicyModelDataResourceDescriptor(interviewRulebase);
        }
        return instanceDescriptor;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // This resource has no sub-resources; all of its content is reached through the
        // "properties" property.
        return null;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        LOGGER.debug("Getting property value: "+property.getName());
        
        // Only "properties" produces a value here; every other property yields null.
        switch(property.getName()) {
            case PROPERTY_NAME_PROPERTIES: {
                // The cast holds because the descriptor adds "properties" with addObjectProperty;
                // filling starts from the global entity, the same root the descriptor was built
                // from.
                JSONObject value = createEntityPropertiesValue(interviewRulebase.getRulebase().getGlobalEntity(), (ObjectProperty)property);
                return value;
            }
            
            default:
                return null;
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }
    
    /**
     * Iterates the descriptor's sub-properties rather than the entity's members, resolving each
     * name first as an attribute and then as a relationship; a name that matches neither is
     * skipped, and a name that matches both is treated as an attribute. For example, the
     * sub-properties "age" and "children" give
     * {"age":{type,inferred},"children":{type,inferred,properties:{...}}} when "children" is a
     * containment relationship.
     */
    private JSONObject createEntityPropertiesValue(Entity entity, ObjectProperty property) {
        
        JSONObject value = new JSONObject();
        
        for(Property subProperty : property.getSubProperties()) {
            
            String subPropertyName = subProperty.getName();

            // Attribute?
            Attribute attribute = entity.getAttribute(subPropertyName);
            if(attribute!=null) {
                value.put(subPropertyName, createAttributeValue(attribute));
                continue;
            }
            
            // Relationship?
            Relationship relationship = entity.getRelationship(subPropertyName);
            if(relationship!=null) {
                // For a containment relationship the sub-property was created with
                // addObjectProperty, so the cast holds and its nested "properties" child drives
                // the recursion.
                if(relationship.isContainmentRelationship()) {
                    value.put(subPropertyName, createContainmentRelationshipValue(relationship, (ObjectProperty)subProperty));
                } else {
                    value.put(subPropertyName, createReferenceRelationshipValue(relationship));
                }
            }
        }
        
        return value;
    }
    
    /**
     * Returns the value-type string and whether the attribute's inferencing type marks it as
     * inferred; the order matches the sub-properties the descriptor declares for an attribute.
     */
    private JSONObject createAttributeValue(Attribute attribute) {
        return new JSONObject()
            .put(PROPERTY_NAME_TYPE, AttributeType.toString(attribute.getValueType()))
            .put(PROPERTY_NAME_INFERRED, attribute.getInferencingType().isInferred());
    }
    
    /**
     * Recurses into the relationship's target entity using the nested "properties" object that
     * createEntityProperties added, so the depth of the JSON follows the depth of the descriptor
     * tree.
     */
    private JSONObject createContainmentRelationshipValue(Relationship relationship, ObjectProperty property) {
        return new JSONObject()
            .put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP)
            .put(PROPERTY_NAME_INFERRED, relationship.getInferencingType().isInferred())
            .put(PROPERTY_NAME_PROPERTIES, createEntityPropertiesValue(relationship.getTargetEntity(), (ObjectProperty)property.getSubProperty(PROPERTY_NAME_PROPERTIES)));
    }
    
    /**
     * "references" names the relationship that contains the target entity, and "cardinality" is
     * the name of this relationship's type.
     */
    private JSONObject createReferenceRelationshipValue(Relationship relationship) {
        JSONObject value = new JSONObject()
                .put(PROPERTY_NAME_TYPE, PROPERTY_VALUE_REFERENCE_RELATIONSHIP)
                .put(PROPERTY_NAME_INFERRED, relationship.getInferencingType().isInferred())
                .put(PROPERTY_NAME_REFERENCES, relationship.getTargetEntity().getContainingRelationship().getName())
                .put(PROPERTY_NAME_CARDINALITY, relationship.getRelationshipType().getName());
            return value;
    }
    
    /**
     * Builds the schema of the data-model resource: one descriptor per rulebase, derived from that
     * rulebase's global entity.
     */
    private static final class PolicyModelDataResourceDescriptor extends SingularResourceDescriptor {
        
        private static final String RESOURCE_DESCRIPTION = "The public data model made available by a policy model through the Oracle Determinations Server Batch API";
        
        // HTTP methods summary
        private static final String GET_SUMMARY = "Retrieve the data model";
        
        // HTTP methods descriptions
        private static final String GET_DESCRIPTION = "This operation will provide details of the data model, including the named attributes and relationships, for the specified policy model";
        
        /**
         * Only GET has a summary or description, in keeping with GET being the single allowed
         * method.
         */
        private static final Map<RESTRequest.Method, String> METHOD_SUMMARY;
        static {
            // Build the HTTP mapping of HTTP methods to method summaries
            METHOD_SUMMARY = new EnumMap<>(RESTRequest.Method.class);
            METHOD_SUMMARY.put(RESTRequest.Method.GET, GET_SUMMARY);
        }
        
        private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION;
        static {
            // Build the HTTP mapping of HTTP methods to method descriptions
            METHOD_DESCRIPTION = new EnumMap<>(RESTRequest.Method.class);
            METHOD_DESCRIPTION.put(RESTRequest.Method.GET, GET_DESCRIPTION);
        }
        
        public PolicyModelDataResourceDescriptor() {
            // Fixes "data-model" as the resource name, allows GET alone, and adds an empty
            // "properties" object that the rulebase constructor fills later.
            super(RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESCRIPTION, METHOD_SUMMARY, METHOD_DESCRIPTION, PROPERTY_NAME_NAME, EnumSet.of(RESTRequest.Method.GET), ResponseUtils.DEFAULT_RESPONSE_MAP); 
            addObjectProperty(PROPERTY_NAME_PROPERTIES, "Properties of the object");
        }
        
        public PolicyModelDataResourceDescriptor(InterviewRulebase interviewRulebase) {
            
            // this() must run first so that the "properties" object exists when getProperty looks
            // it up below.
            this();
            
            LOGGER.debug("Building resource descriptor for rulebase '"+interviewRulebase.getName()+"'");
            
            ObjectProperty properties = (ObjectProperty)getProperty(PROPERTY_NAME_PROPERTIES);
            
            populateEntityProperties(interviewRulebase.getRulebase().getGlobalEntity(), properties);
        }
        
        /**
         * Attributes are added first, then containment relationships, then the deferred reference
         * relationships; only members with a public name are included.
         */
        private void populateEntityProperties(Entity entity, ObjectProperty property) {
            
            LOGGER.debug("Populating property '"+property.getCatalogName()+"' for entity '"+entity.getName()+"'");
            
            // Create attributes
            for(Attribute attribute : entity.getAttributes()) {
                if(attribute.hasPublicName())
                    createAttributeProperty(attribute, property);
            }
            
            // Create relationships. Reference relationships will be created after all containment relationships
            List<Relationship> referenceRelationships = new ArrayList<>();
            for(Relationship relationship : entity.getRelationships()) {
                if(relationship.hasPublicName()) {
                    // Only the primary direction of each relationship is listed, so the reverse
                    // side of a pair never becomes a property.
                    if(relationship.isPrimaryDirection()) {
                        if(relationship.isContainmentRelationship()) {
                            createContainmentRelationshipProperty(relationship, property);
                        } else {
                            referenceRelationships.add(relationship);
                        }
                    }
                }
            }
            
            for(Relationship relationship : referenceRelationships)
                createReferenceRelationshipProperty(relationship, property);
        }
        
        /**
         * The property is keyed by attribute.getName(), the same name that
         * createEntityPropertiesValue later passes to entity.getAttribute.
         */
        private void createAttributeProperty(Attribute attribute, ObjectProperty parentProperty) {
            LOGGER.debug("Adding sub-property for attribute '"+attribute.getName()+"'");
            ObjectProperty property = parentProperty.addObjectProperty(attribute.getName(), "The property of the object");
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property"));
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred"));
        }
        
        /**
         * Declares type and inferred, then nests a "properties" object for the target entity,
         * which repeats the whole population step one level deeper.
         */
        private void createContainmentRelationshipProperty(Relationship relationship, ObjectProperty parentProperty) {
            ObjectProperty property = parentProperty.addObjectProperty(relationship.getName(), "The property of the object");
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property"));
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred"));
            createEntityProperties(relationship.getTargetEntity(), property);
        }
        
        /**
         * A reference relationship gets four leaf sub-properties and no nested "properties", so
         * the value builder does not recurse into its target.
         */
        private void createReferenceRelationshipProperty(Relationship relationship, ObjectProperty parentProperty) {
            ObjectProperty property = parentProperty.addObjectProperty(relationship.getName(), "The property of the object");
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property"));
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred"));
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_REFERENCES, Property.Type.STRING, "Name of the referenced object"));
            property.addSubProperty(new BasicProperty(PROPERTY_NAME_CARDINALITY, Property.Type.STRING, "Cardinality of the reference relationship"));
        }
        
        /**
         * Wraps the child entity's members in a "properties" object, matching the key that
         * createContainmentRelationshipValue reads.
         */
        private void createEntityProperties(Entity entity, ObjectProperty parentProperty) {
            ObjectProperty property = parentProperty.addObjectProperty(PROPERTY_NAME_PROPERTIES, "Properties of the object");
            populateEntityProperties(entity, property);
        }
    }
}
