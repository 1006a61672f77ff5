/*
 * Exposes the public data model of one deployed policy model as a read-only REST resource whose
 * "properties" value mirrors the rulebase's entity tree. The constructor loads the rulebase
 * through the batch service. The first descriptor request then builds a descriptor for that
 * rulebase by walking the global entity. Publicly named attributes and primary-direction
 * relationships become object sub-properties, and containment relationships recurse into their
 * target entity under a nested "properties" object. On GET, getPropertyValue walks that same
 * descriptor tree alongside the entities, so the JSON value holds exactly the names the descriptor
 * holds. The static cache serves a rulebase-independent descriptor per API version, for use where
 * no rulebase is at hand.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.util.collections.CachedFactory;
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

public final class PolicyModelDataModelResource extends SingularResource {
    private static final Logger LOGGER = LogManager.getLogger( PolicyModelDataModelResource.class );

    // JSON names of resource properties
    private static final String PROPERTY_NAME_NAME                     = "name";
    private static final String PROPERTY_NAME_TYPE                     = "type";
    private static final String PROPERTY_NAME_PROPERTIES               = "properties";
    private static final String PROPERTY_NAME_INFERRED                 = "inferred";
    private static final String PROPERTY_NAME_REFERENCES               = "references";
    private static final String PROPERTY_NAME_CARDINALITY              = "cardinality";
    private static final String PROPERTY_VALUE_REFERENCE_RELATIONSHIP  = "referenceRelationship";
    private static final String PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP = "containmentRelationship";

    /**
     * Used both as this resource's name and as the key the parent resource matches when it creates
     * this sub-resource.
     */
    public static final String RESOURCE_NAME = "data-model";

    /**
     * Loaded once in the constructor; every descriptor sub-property and property value of this
     * instance is read starting from its global entity.
     */
    private final InterviewRulebase interviewRulebase;
    private final APIVersion apiVersion;
    /**
     * Built on the first call to getResourceDescriptor and reused afterwards, so the rulebase walk
     * happens at most once per instance.
     */
    private PolicyModelDataResourceDescriptor instanceDescriptor = null;

    /**
     * One descriptor per API version, holding only an empty "properties" object; the parent's
     * descriptor embeds it, since the per-rulebase sub-properties can only be built from an
     * instance's rulebase.
     */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() {
            @Override
                public SingularResourceDescriptor create( APIVersion api ) {
                return new PolicyModelDataResourceDescriptor( api );
            }
        };

    public PolicyModelDataModelResource( Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo,
                                           APIVersion apiVersion ) {
        super( RESOURCE_NAME, parentResource );
        // The rulebase is looked up by both the identifier and the name of the active deployment.
        interviewRulebase = batchService.getPolicyModelManager().getPolicyModel( rulebaseInfo.getIdentifier(), rulebaseInfo.getName() );
        this.apiVersion = apiVersion;
    }

    @Override
        protected SingularResourceDescriptor getResourceDescriptor() {
        if( null == instanceDescriptor ) {
            LOGGER.debug( "Initialising instance descriptor" );
            instanceDescriptor = new PolicyModelDataResourceDescriptor( apiVersion, interviewRulebase );
        }
        return instanceDescriptor;
    }

    @Override
        protected Resource getSubResourceInstance( String subResourceName, RESTRequest request ) {
        // This resource has no sub-resources, so null is returned for every name.
        return null;
    }

    @Override
        protected Object getPropertyValue( Property property, RESTRequest request ) {
        LOGGER.debug( "Getting property value: " + property.getName() );

        switch( property.getName() ) {

        // The cast holds because the descriptor adds "properties" with addObjectProperty, and the
        // walk starts at the global entity, the root the descriptor tree was built from.
        case PROPERTY_NAME_PROPERTIES:
        {
            JSONObject value = createEntityPropertiesValue(
                                                           interviewRulebase.getRulebase().getGlobalEntity(), (ObjectProperty)property );
            return value;
        }

        default:
            break;
        }

        // Any property name other than "properties" yields null.
        return null;
    }

    @Override
        protected boolean hideProperty( Property property ) {
        return false;
    }


    /**
     * Builds one JSON object per entity by iterating the descriptor's sub-properties rather than
     * the entity's own members, so attributes and relationships filtered out of the descriptor
     * never appear. Each name is tried as an attribute first, then as a relationship, and a name
     * matching neither is skipped. For example, sub-properties "age" (attribute) and "children"
     * (containment) give {"age":{...},"children":{...,"properties":{...}}}.
     */
    private JSONObject createEntityPropertiesValue( Entity entity, ObjectProperty property ) {

        JSONObject value = new JSONObject();

        for( Property subProperty : property.getSubProperties() ) {
            String subPropertyName = subProperty.getName();

            // If an entity has an attribute and a relationship under one name, the attribute wins.
            Attribute attribute = entity.getAttribute( subPropertyName );
            if( attribute != null ) {
                value.put( subPropertyName, createAttributeValue( attribute ) );
            }
            else {
                Relationship relationship = entity.getRelationship( subPropertyName );
                if( relationship != null ) {
                    
                    // Only containment recurses, passing the sub-property so that its nested
                    // "properties" object guides the walk into the target entity.
                    if( relationship.isContainmentRelationship() ) {
                        value.put( subPropertyName, createContainmentRelationshipValue( relationship, (ObjectProperty)subProperty ) );
                    }
                    else {
                        value.put( subPropertyName, createReferenceRelationshipValue( relationship ) );
                    }
                }
            }
        }

        return value;
    }

    /**
     * Yields {"type": the AttributeType string of the value type, "inferred": a boolean}, and both
     * keys are always written.
     */
    private JSONObject createAttributeValue( Attribute attribute ) {
        return new JSONObject()
            .put( PROPERTY_NAME_TYPE, AttributeType.toString( attribute.getValueType() ))
            .put( PROPERTY_NAME_INFERRED, attribute.getInferencingType().isInferred() );
    }

    /**
     * The nested "properties" sub-property was added by createEntityProperties for this same
     * relationship, so the lookup and cast line up with the descriptor.
     */
    private JSONObject createContainmentRelationshipValue( Relationship relationship, ObjectProperty property ) {
        return new JSONObject()
            .put( PROPERTY_NAME_TYPE, PROPERTY_VALUE_CONTAINMENT_RELATIONSHIP )
            .put( PROPERTY_NAME_INFERRED, relationship.getInferencingType().isInferred() )
            .put( PROPERTY_NAME_PROPERTIES, 
                  createEntityPropertiesValue( relationship.getTargetEntity(), 
                                               (ObjectProperty)property.getSubProperty( PROPERTY_NAME_PROPERTIES ) ) );
    }

    /**
     * "references" holds the name of the relationship that contains the target entity, and
     * "cardinality" holds the name of the relationship type.
     */
    private JSONObject createReferenceRelationshipValue( Relationship relationship ) {
        JSONObject value = new JSONObject()
            .put( PROPERTY_NAME_TYPE, PROPERTY_VALUE_REFERENCE_RELATIONSHIP )
            .put( PROPERTY_NAME_INFERRED, relationship.getInferencingType().isInferred() )
            .put( PROPERTY_NAME_REFERENCES,
                  relationship.getTargetEntity().getContainingRelationship().getName() )
            .put( PROPERTY_NAME_CARDINALITY, relationship.getRelationshipType().getName() );

        return value;
    }

    /**
     * Descriptor for the data-model resource: the one-argument form gives the generic shape, and
     * the two-argument form extends it with sub-properties for one rulebase.
     */
    private static final class PolicyModelDataResourceDescriptor extends SingularResourceDescriptor {
        private static final String RESOURCE_DESCRIPTION =
            "The public data model made available by a policy model through the Oracle Determinations Server Batch API";
        private static final String GET_SUMMARY = "Retrieve the data model";
        private static final String GET_DESCRIPTION =
            "This operation will provide details of the data model, including the named attributes and relationships, for the specified policy model";
        /**
         * Static maps shared by all descriptors and filled once in the static block; only GET has
         * a summary and description.
         */
        private static final Map<RESTRequest.Method, String> METHOD_SUMMARY = new EnumMap<>( RESTRequest.Method.class );
        private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION = new EnumMap<>( RESTRequest.Method.class );
        static {
            METHOD_SUMMARY.put( RESTRequest.Method.GET, GET_SUMMARY );
            METHOD_DESCRIPTION.put( RESTRequest.Method.GET, GET_DESCRIPTION );
        }

        public PolicyModelDataResourceDescriptor( APIVersion version ) {
            // Only GET is allowed on this resource.
            super( RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESCRIPTION,
                   METHOD_SUMMARY, METHOD_DESCRIPTION,
                   PROPERTY_NAME_NAME, EnumSet.of( RESTRequest.Method.GET ), ResponseUtils.DEFAULT_RESPONSE_MAP );

            // Add the default property structure for attributes and relationships
            addObjectProperty( PROPERTY_NAME_PROPERTIES, "Properties of the object" );
        }
        
        public PolicyModelDataResourceDescriptor( APIVersion version, InterviewRulebase interviewRulebase ) {
            // Chains first so the "properties" object exists before it is looked up and filled.
            this( version );
            LOGGER.debug( "Building resource descriptor for rulebase '" + interviewRulebase.getName() + "'" );

            ObjectProperty properties = (ObjectProperty)getProperty( PROPERTY_NAME_PROPERTIES );

            populateEntityProperties( interviewRulebase.getRulebase().getGlobalEntity(), properties );
        }

        /**
         * Adds one sub-property to property for each included member of entity. It is called again
         * through createEntityProperties for each containment target, giving one nesting level per
         * containment step.
         */
        private void populateEntityProperties( Entity entity, ObjectProperty property ) {
            LOGGER.debug( "Populating property '" + property.getCatalogName() +
                          "' for entity '" + entity.getName() + "'" );
            
            // First add simple attributes and containment relationships,
            // then afterwards populate reference relationships
            for( Attribute attribute : entity.getAttributes() ) {
                if( attribute.hasPublicName() ) {
                    createAttributeProperty( attribute, property );
                }
            }

            // Reference relationships are held back so they are added after every attribute and
            // containment relationship of this entity.
            List<Relationship> referenceRelationships = new ArrayList<>();

            for( Relationship relationship : entity.getRelationships() ) {

                // Relationships lacking a public name, or not in primary direction, get no
                // sub-property and therefore never appear in the GET value.
                if( relationship.hasPublicName() && relationship.isPrimaryDirection() ) {
                    if( relationship.isContainmentRelationship() ) {
                        createContainmentRelationshipProperty( relationship, property );
                    }
                    else {
                        referenceRelationships.add( relationship );
                    }
                }
            }

            for( Relationship relationship : referenceRelationships ) {
                createReferenceRelationshipProperty( relationship, property );
            }
        }

        private void createAttributeProperty( Attribute attribute, ObjectProperty parentProperty ) {
            LOGGER.debug( "Adding sub-property for attribute '" + attribute.getName() + "'" );

            // The sub-property is keyed by attribute.getName(), the same name getPropertyValue
            // later passes to entity.getAttribute.
            ObjectProperty property = parentProperty.addObjectProperty( attribute.getName(), "The property of the object" );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property" ) );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred" ) );
        }

        /**
         * Containment properties carry type and inferred, plus a nested "properties" object built
         * from the target entity.
         */
        private void createContainmentRelationshipProperty( Relationship relationship, ObjectProperty parentProperty ) {
            ObjectProperty property = parentProperty.addObjectProperty( relationship.getName(), "The property of the object" );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property" ) );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred" ) );

            createEntityProperties( relationship.getTargetEntity(), property );
        }

        private void createReferenceRelationshipProperty( Relationship relationship, ObjectProperty parentProperty ) {
            ObjectProperty property = parentProperty.addObjectProperty( relationship.getName(), "The property of the object" );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_TYPE, Property.Type.STRING, "The type of the property" ) );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_INFERRED, Property.Type.BOOLEAN, "Is the property inferred" ) );
            // These four sub-properties match the four keys written by
            // createReferenceRelationshipValue.
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_REFERENCES, Property.Type.STRING, "Name of the referenced object" ) );
            property.addSubProperty( new BasicProperty( PROPERTY_NAME_CARDINALITY, Property.Type.STRING, "Cardinality of the reference relationship" ) );
        }

        private void createEntityProperties( Entity entity, ObjectProperty parentProperty ) {
            // The nested object must be named "properties", because
            // createContainmentRelationshipValue looks it up under that name.
            ObjectProperty property = parentProperty.addObjectProperty( PROPERTY_NAME_PROPERTIES, "Properties of the object" );

            populateEntityProperties( entity, property );
        }
    }
}
