package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.util.WebUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Array Property of Objects</p>
 *
 * <p>
 * For example, a parent {@link ObjectProperty} might declare an ObjectArrayProperty &quot;example-array&quot; to represent
 * a list of Objects of the format &quot;example-string&quot; : &quot;&lt;string&gt;&quot; e.g.:
 *
 * <code>
 * {
 * 	&quot;example-array&quot;: [
 * 	    { &quot;example-string&quot;: &quot;abc&quot; },
 * 	    { &quot;example-string&quot;: &quot;def&quot; },
 * 	    { &quot;example-string&quot;: &quot;ghi&quot; },
 * 	    ...
 *      ]
 * }
 * </code>
 * </p>
 *
 * <p>
 * Consider a parent class {@link ResourceObject} implementing the {@link RequestBody} and {@link ResponseBody} APIs, as follows:
 * <code>
 * public class MyResourceObject extends ResourceObject {
 *
 *     public MyResourceObject(RESTRequest request) {
 *         super(request);
 *     }
 *
 *     @Override
 *     protected ResourceDescriptor defineResourceDescriptor() {
 *         ResourceDescriptor rd = new ResourceDescriptor(this);
 *
 *         // example of a root object
 *         // this first section defines the root object as well as some properties it contains
 *         ObjectArrayProperty objectArrayProp = rd.addObjectArrayProperty("example-array", "(example)", "exampleObject", "description of example object");
 *         ObjectProperty containedObjectProp = objectArrayProp.getObjectProperty();
 *         containedObjectProp.addStringProperty("example-string", "(example)", "parent string");
 *
 *         // resource property (defines the resource by identifier and type)
 *         ResourceProperty identifier = rd.addResourceProperty("my-resource-id", ResourceIdentifierV0.class, "bots/{id}");
 *
 *         // define the Get support for this example resource
 *         MethodDescriptor md = rd.addMethod(RESTRequest.Method.GET, containedObjectProp, "(example)");
 *         md.addParameter(identifier);
 *
 *         return rd;
 *     }
 *
 *     @Override
 *     public Collection< Property > getProperties() {
 *         Collection< Property > props = new LinkedList<>();
 *         props.add(rd.getObjectArrayProperty("example-array"));
 *         return props;
 *     }
 *
 *     @Override
 *     public boolean hideProperty(Property property) {
 *         // all properties are exposed
 *         // (Property instances are removed when navigating through an object hierarchy)
 *         return false;
 *     }
 *
 *     @Override
 *     public Object getValue(String propertyName) {
 *         if (StringUtils.equals("example-array", propertyName)) {
 *             List< String > values = Arrays.asList("abc","def","ghi");
 *             List< ExampleObject > exampleObjects = new ArrayList<>();
 *             for (String val : values) {
 *                 exampleObjects.add( new ExampleObject(val) );
 *             }
 *             return exampleObjects;
 *         }
 *         return null;
 *     }
 * }
 * </code>
 * </p>
 */
public final class ObjectArrayProperty extends Property {

    private static final Logger LOG = LogManager.getLogger(ObjectArrayProperty.class);

    /**
     * The element definition written under "items". Both constructor paths leave it non-null: one
     * creates it and the other rejects null.
     */
    private final ObjectProperty objectProperty;

    private final ResourceDescriptor containingResource; // The ResourceDescriptor that includes this ObjectArrayProperty. The containingResource is used for determining the catalogue name of this ObjectArrayProperty

    /**
     * Constructor
     * @param arrayName
     * @param arrayDescription
     * @param objectName
     * @param objDescription
     * @param containingResource The ResourceDescriptor that includes this ObjectArrayProperty. The containingResource is used for determining the catalogue name of this ObjectArrayProperty
     * @param containingObject Object property that traces this array back to the root object
     */
    protected ObjectArrayProperty(String arrayName, String arrayDescription, String objectName, String objDescription, ResourceDescriptor containingResource, ObjectProperty containingObject) {
        // A property built without an attribute defaults to Optional.
        this(arrayName, arrayDescription, objectName, objDescription, PropertyAttribute.Optional, containingResource, containingObject);
    }

    /**
     * Constructor
     * @param arrayName
     * @param arrayDescription
     * @param objectName
     * @param objDescription
     * @param attribute
     * @param containingResource The ResourceDescriptor that includes this ObjectArrayProperty. The containingResource is used for determining the catalogue name of this ObjectArrayProperty
     * @param containingObject Object property that traces this array back to the root object
     */
    protected ObjectArrayProperty(String arrayName, String arrayDescription, String objectName, String objDescription, PropertyAttribute attribute, ResourceDescriptor containingResource, ObjectProperty containingObject) {
        // The type is always OBJECT_ARRAY, whatever the caller passes.
        super(arrayName, Type.OBJECT_ARRAY, arrayDescription, attribute);
        this.containingResource = containingResource;
        // Indexing runs before objectProperty is assigned, so during indexObjectProperty this
        // array's element property is still null. containingObject links the array back toward the
        // root object.
        containingResource.indexObjectProperty(this, containingObject);
        // The element property is created after this array is indexed, with this array as its
        // parent.
        this.objectProperty = new ObjectProperty(objectName, objDescription, containingResource, this);
    }

    /**
     * Constructor
     * @param arrayName
     * @param objectProperty
     * @param description
     * @param containingResource The ResourceDescriptor that includes this ObjectArrayProperty. The containingResource is used for determining the catalogue name of this ObjectArrayProperty
     * @param containingObject Object property that traces this array back to the root object
     */
    protected ObjectArrayProperty(String arrayName, ObjectProperty objectProperty, String description, ResourceDescriptor containingResource, ObjectProperty containingObject) {
        // A property built without an attribute defaults to Optional.
        this(arrayName, objectProperty, description, PropertyAttribute.Optional, containingResource, containingObject);
    }

    /**
     * Constructor
     * @param arrayName
     * @param objectProperty
     * @param description
     * @param attribute
     * @param containingResource The ResourceDescriptor that includes this ObjectArrayProperty. The containingResource is used for determining the catalogue name of this ObjectArrayProperty
     * @param containingObject Object property that traces this array back to the root object
     */
    protected ObjectArrayProperty(String arrayName, ObjectProperty objectProperty, String description, PropertyAttribute attribute, ResourceDescriptor containingResource, ObjectProperty containingObject) {
        super(arrayName, Type.OBJECT_ARRAY, description, attribute);

        // For Swagger-ing an array of objects, 'items' is required.
        if (objectProperty == null) {
            // Swagger needs "items" for an object array, so a null element property is a
            // definition error. It is logged and raised as a 500, not as a request error.
            String error = "Cannot set the object property to null for the array '" + arrayName + "'.";
            LOG.error(error);
            throw new RESTInternalServerException(error);
        }
        // The caller's ObjectProperty is stored by reference, so several arrays may share one
        // element definition.
        this.objectProperty = objectProperty;
        this.containingResource = containingResource;
        // Indexing happens only after the null check, so a rejected array is never registered in
        // the resource.
        containingResource.indexObjectProperty(this, containingObject);
    }

    @Override
    protected final void writeJsonMetadata(RESTRequest request, boolean forSwagger) {
        // Write out the property in metadata format:
        // {"name": <name>,
        //  "type": "objectarray",
        //  <optional description>,
        //  <optional isredacted boolean>,
        //  "items": {
        //      "$ref": "#/definitions/<object-def-id>" (object-def-id is the identifier under which this object is catalogue in the resource)
        //   },
        //  <optional localizedvalues>}
        JSONWriter writer = request.getJSONWriter();
        // The basic fields come first and "items" is added after them. Only the items object is
        // closed here; the enclosing property object is left open.
        writeBasicJsonMetadata(writer, forSwagger);

        writer.key("items").object();
        ObjectProperty arrayObject = getObjectProperty(); // Get the object property that is 'common' to the array of objects
        // The $ref uses the element's catalog name passed through camelCaseString. The entry under
        // "definitions" must use the same transformed name, or the reference will not resolve.
        writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(arrayObject.getCatalogName()));
        writer.endObject();
    }

    /**
     * Returns the "object" property.
     * @return
     */
    public final ObjectProperty getObjectProperty() {
        return objectProperty;
    }

    public String getCatalogName() {
        // The catalog name is whatever the containing resource recorded for this instance when it
        // was indexed.
        return containingResource.getObjectCatalogNameMap().get(this);
    }
}
