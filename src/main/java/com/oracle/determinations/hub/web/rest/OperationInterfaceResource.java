/*
 * Presents one side of an operation's data interface as a read-only REST resource with two
 * properties, "name" and "properties". Reading "properties" builds a fresh nested ObjectValue tree
 * by walking the OperationEntity recursively. A contained entity becomes an object with type
 * "containmentRelationship" and its own nested "properties", keyed by its containment relationship
 * name. A reference becomes an object with type "referenceRelationship" and a "references" value
 * naming the target containment, keyed by the reference name. An attribute becomes an object
 * holding only its attribute type, keyed by the attribute name; the resource has no sub-resources
 * and supports GET only.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.connector.core.integration.mapping.OperationAttribute;
import com.oracle.determinations.connector.core.integration.mapping.OperationEntity;
import com.oracle.determinations.connector.core.integration.mapping.OperationProperty;
import com.oracle.determinations.connector.core.integration.mapping.OperationReference;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationInterfaceResource
extends SingularResource
{

    /**
     * Logger for this class
     **/
    private static final Logger LOGGER = LogManager.getLogger(OperationInterfaceResource.class);

    /**
     * Built in the static block below; it allows only GET and uses "name" as the identifying
     * property.
     */
    public static final SingularResourceDescriptor DESCRIPTOR;

    private static final String INTERFACE = "interface";

    private static final String DESCRIPTION = "The data interface for an operation";

    private static final String PROPERTY_NAME_NAME = "name";
    private static final String PROPERTY_DESC_NAME = "The name of the interface";

    private static final String PROPERTY_NAME_PROPERTIES = "properties";
    private static final String PROPERTY_DESC_PROPERTIES = "The properties of the object.";

 /**
  * Key used in every node of the tree to hold either a relationship kind or an attribute's type.
  */
 private static final String PROPERTY_NAME_TYPE ="type";

 private static final String PROPERTY_NAME_REFERENCES = "references";
    /**
     * Fixed type value marking a reference node, in contrast to the containment value on the next
     * line.
     */
    private static final String PROPERTY_VAL_REFERENCE_RELATIONSHIP = "referenceRelationship";
 private static final String PROPERTY_VAL_CONTAINMENT_RELATIONSHIP = "containmentRelationship";

    static
    {
        // The resource name and the descriptor name are both "interface".
        DESCRIPTOR =
            new SingularResourceDescriptor(INTERFACE, INTERFACE, DESCRIPTION, PROPERTY_NAME_NAME,EnumSet.of(RESTRequest.Method.GET));
        // Both properties are declared read-only, which matches the GET-only method set.
        DESCRIPTOR.addBasicProperty(PROPERTY_NAME_NAME, Property.Type.STRING, PROPERTY_DESC_NAME,Property.PropertyAttribute.ReadOnly);
        // "properties" is declared as an object property; its value is the tree that
        // populateEntityValue builds.
        DESCRIPTOR.addObjectProperty(PROPERTY_NAME_PROPERTIES, PROPERTY_DESC_PROPERTIES,Property.PropertyAttribute.ReadOnly);
    }

    /**
     * The operation interface.
     */
    private final OperationEntity operationEntity;

    /**
     * Create the operation read only properties resource.
     * 
     * @param resourceName
     *            The name of the interface
     * @param operationEntity
     *            The operation entity which is the root of the data inerface.
     * @param parent
     *            The resource parent instance.
     */
    public OperationInterfaceResource(String resourceName, OperationEntity operationEntity, Resource parent)
    {
        // resourceName becomes the name reported by the "name" property through getCanonicalName.
        super(resourceName, parent);
        // This entity is the root of the tree; it is walked anew on each read of "properties".
        this.operationEntity = operationEntity;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request)
    {
        switch (property.getName())
        {
            case PROPERTY_NAME_NAME:
                // The name comes from the resource itself, for example "request" or "response"
                // when created by the interfaces collection.
                return getCanonicalName();
            case PROPERTY_NAME_PROPERTIES:
                // A new tree is built for every read; nothing is cached between requests.
                ObjectValue propertiesValue = new ObjectValue();
                populateEntityValue(propertiesValue, operationEntity);
                return propertiesValue;
            default:
                // Any property the descriptor holds without a case here is reported as a server
                // error rather than being skipped.
                throw new RESTInternalServerException("Property value logic not defined for property: " + property.getName());
        }
    }

    @Override
    protected boolean hideProperty(Property property)
    {
        return false;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
    {
        // There are no child resources, so every sub-resource name gives null.
        return null;
    }

    /**
     * Recurses through contained entities, so the depth of the tree equals the containment nesting
     * depth. A property that is none of the three handled types adds nothing to the tree.
     */
    private static final void populateEntityValue(ObjectValue entityValue, OperationEntity operationEntity)
    {
        LOGGER.debug("Populating entity value: " + operationEntity.getContainmentRelationshipName());
        for (OperationProperty operationProperty : operationEntity.getProperties())
        {
            // The subtype is checked in this order, and each property lands in exactly one branch.
            if (operationProperty instanceof OperationEntity)
            {
                addContainmentValue(entityValue, (OperationEntity)operationProperty);
            }
            else if (operationProperty instanceof OperationReference)
            {
                addReferenceValue(entityValue, (OperationReference)operationProperty);
            }
            else if (operationProperty instanceof OperationAttribute)
            {
                addAttributeValue(entityValue, (OperationAttribute)operationProperty);
            }
        }
    }

 private static final void addContainmentValue(ObjectValue parentEntityValue, OperationEntity containedOperationEntity)
    {
        LOGGER.debug("Adding containment relationship value: " + containedOperationEntity.getContainmentRelationshipName());
        // The contained entity gets its own tree, which is filled before it is wrapped.
        ObjectValue containedEntityValue =   new ObjectValue();

        // This is the recursive step: children are filled depth-first before their parent node is
        // attached.
        populateEntityValue(containedEntityValue, containedOperationEntity);

        // Wrapper node shape: {"type": "containmentRelationship", "properties": {...child
        // tree...}}.
        ObjectValue containmentValue = new ObjectValue();
        containmentValue.addValue(PROPERTY_NAME_TYPE, PROPERTY_VAL_CONTAINMENT_RELATIONSHIP);
        containmentValue.addValue(PROPERTY_NAME_PROPERTIES, containedEntityValue);

        // The wrapper is keyed by the containment relationship name, not by an attribute-style
        // name.
        parentEntityValue.addValue(containedOperationEntity.getContainmentRelationshipName(), containmentValue);
    }

 private static final void addReferenceValue(ObjectValue parentEntityValue, OperationReference operationReference)
    {
        LOGGER.debug("Adding reference relationship value: " + operationReference.getName());

        // A reference node records only the target containment name and is not expanded, so
        // references never trigger recursion.
        ObjectValue referenceValue = new ObjectValue();
        referenceValue.addValue(PROPERTY_NAME_TYPE, PROPERTY_VAL_REFERENCE_RELATIONSHIP);
        referenceValue.addValue(PROPERTY_NAME_REFERENCES, operationReference.getTargetContainmentName());

        // Shape: {"type": "referenceRelationship", "references": <target containment name>},
        // stored under the reference's name.
        parentEntityValue.addValue(operationReference.getName(), referenceValue);
    }

    private static final void addAttributeValue(ObjectValue entityValue, OperationAttribute operationAttribute)
    {
        LOGGER.debug("Adding attribute value: " + operationAttribute.getName());
        // An attribute node holds a single entry, its attribute type, and has no nested
        // properties.
        ObjectValue attributeValue = new ObjectValue();
        attributeValue.addValue(PROPERTY_NAME_TYPE, operationAttribute.getAttributeType());
        entityValue.addValue(operationAttribute.getName(), attributeValue);
    }
}
