package com.oracle.determinations.web.rest;

import java.util.Collection;

/**
 * Represents the top-level object that contains other objects.
 * This is specifically intended for the unusual case where you want a wrapper object.
 * e.g. { "example-object-wrapper": { "property-of-example-object": "property-of-example-object-value", ...... } }
 * If you're creating the JSON object tree and you want a top-level wrapper object, then create your resource implementing this {@link ObjectContainer} interface.
 * That is to say, through the usage of {@link ObjectContainer}, we only include the top-level object tree of the REST object in the JSON response.
 * Please note:
 *  1) It is assumed that your wrapper object you want will have only a single property.
 *  2) If your wrapper object is present in the JSON request, please implement the RequestBody interface.
 *     For your reference: {@link com.oracle.determinations.services.instance.rest.InstancesResource.RecommendationsResource#getResourceDescriptor(com.oracle.determinations.web.rest.RESTRequestV0)} implements the RequestBody interface.
 *     {@link com.oracle.determinations.services.instance.rest.InstancesDiscardPostResource} implements the ObjectContainer interface.
 *  3) If both RequestBody and ObjectResource are implemented, then this is invalid.
 *     i.e. wrapper object is present in both request and response.
 */
public interface ObjectContainer {

    /**
     * Returns the set of property names of this ObjectContainer.
     * {@link com.oracle.determinations.services.instance.rest.InstancesDiscardPostResource} shows an example implementation.
     * Eg. {@link com.oracle.determinations.web.rest.ObjectPropertyTraverser} traverses the returned properties of the {@link ObjectContainer} and includes them in the response.
     * @return The set of property names of this object.
     */
    Collection< String > getPropertyNames();


    /**
     * Resolve the value for the {@link ObjectContainer}.
     * {@link com.oracle.determinations.services.instance.rest.InstancesDiscardPostResource} shows an example implementation.
     * @param objectName The name of the {@link ObjectContainer} whose value is of interest.
     * @return value for the {@link ObjectContainer}.
     */
    Object getValue(final String objectName);


    /**
     * Flag to determine if the property is to be hidden.
     * This can only be used to hide properties declared by the object, it cannot be used to show undeclared properties
     * {@link com.oracle.determinations.services.instance.rest.InstancesDiscardPostResource} shows an example implementation.
     * Eg. {@link com.oracle.determinations.web.rest.ObjectPropertyTraverser} identifies (from the name of the property) if the {@link Property} is to be included in response.
     * @param property property of {@link ObjectContainer} to be considered for inclusion and eventually appear in the response
     * @return true if hide this property else false.
     */
    boolean hideProperty(Property property);
}
