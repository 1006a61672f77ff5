/*
 * Describes the schema of one JSON object as named child properties kept in insertion order, and
 * registers every object in the tree with a shared ResourceDescriptor, first in the constructor
 * and again when an object child goes through addSubProperty. Each add method builds one kind of
 * child, sends it through addSubProperty for validation and bookkeeping, and returns it so the
 * caller can configure it further. After a child is added, setRequiredProperty and
 * setOptionalProperty list it per HTTP method, and getIsAllowedProperty answers from those lists.
 * A single default property with its own method set can also be chosen. getCatalogName reads the
 * name the resource assigned to this object, and the JSON metadata uses it to build a $ref.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.util.WebUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object property
 * 
 * Java object corresponding to the JSON object.  An ObjectProperty may contain
 * one or more child properties stored in an ordered {@link LinkedHashMap} that may also contain 
 * other ObjectProperty objects. 
 * 
 * @see ResourceDescriptor
 */
public class ObjectProperty extends Property {
	private static final Logger LOG = LogManager.getLogger(ObjectProperty.class);
    
    /**
     * Resource passed on to every nested object and object array built by the add methods, so the
     * whole tree shares one index and one catalog-name map.
     */
    private final ResourceDescriptor containingResource;
    
    /**
     * Children keyed by name in the order they were added; a name can appear only once per object,
     * and an empty map makes isAnyStructure true.
     */
    private final LinkedHashMap<String, Property> subProperties
            = new LinkedHashMap<String, Property>();

    /**
     * Names of BasicProperty children with a non-null default value, filled only by
     * addSubProperty.
     */
    private final Set<String> defaultProperties
            = new HashSet<String>();

    /**
     * Per method, the child names that are required; the set for a method is created on first use,
     * and a name is refused here if it is already optional for the same method.
     */
    private final EnumMap<Method, Set<String>> requiredProperties
            = new EnumMap<RESTRequest.Method, Set<String>>(Method.class);
    
    /**
     * Per method, the child names that are optional; a name is refused here if it is already
     * required for the same method, so one method never lists a name in both maps.
     */
    private final EnumMap<Method, Set<String>> optionalProperties
            = new EnumMap<RESTRequest.Method, Set<String>>(Method.class);
    
    /**
     * Stays null until setDefaultProperty, which can succeed only once per object;
     * defaultPropertyMethods is set at the same time.
     */
    private Property defaultProperty = null;
    private Set<Method> defaultPropertyMethods = null;
    
    /**
     * Top-level form with the Optional attribute and no parent, so the resource indexes it with a
     * null containing property.
     */
    protected ObjectProperty(final String name,
                             final String description,
                             final ResourceDescriptor containingResource) {
        this(name, description, PropertyAttribute.Optional, containingResource, null);
    }
    
    protected ObjectProperty(final String name,
                             final String description,
                             final PropertyAttribute attribute,
                             final ResourceDescriptor containingResource) {
        this(name, description, attribute, containingResource, null);
    }
    
    protected ObjectProperty(final String name,
                             final String description,
                             final ResourceDescriptor containingResource,
                             final Property containingProperty) {
        this(name, description, PropertyAttribute.Optional, containingResource, containingProperty);
    }
    
    /**
     * Every other constructor funnels here; the base Property checks name, type and attribute
     * before the resource is checked.
     */
    protected ObjectProperty(final String name,
                             final String description,
                             final PropertyAttribute attribute,
                             final ResourceDescriptor containingResource,
                             final Property containingProperty) {
        super(name, Property.Type.OBJECT, description, attribute);
        
        // A null resource would leave indexing, getCatalogName and nested add calls with nothing
        // to use, so it is refused before any of them can run.
        if (null == containingResource) {
        	final String error ="Cannot set the 'containingResource' attribute"+
    		        			" of class type '" + this.getClass().getSimpleName() + "' to null";
        	LOG.error(error);
        	throw new RESTInternalServerException(error);
        }
        this.containingResource = containingResource;
        
        
        // Registers this object with the resource under its parent, which is null when it comes
        // from the shorter constructors.
        containingResource.indexObjectProperty(this, containingProperty);
    }
    
    /**
     * Checks run before the map is touched, so a rejected child leaves this object unchanged; for
     * example adding a second child named 'id' throws while the first 'id' stays.
     */
    public final void addSubProperty(final Property prop) {
        if (prop instanceof ResourceProperty) {
        	final String error ="Cannot add the '" + prop.getName() + "' "+
        						ResourceProperty.class.getSimpleName()+" "+ 
        						"as a subresource of the object property '"+this.getName()+"'. Resource properties "+ 
        						"can only be immediate children of a resource.";
        	LOG.error(error);
        	throw new RESTInternalServerException(error);
        }
        
        if (this.subProperties.containsKey(prop.getName())) {
        	final String error = "Cannot add multiple properties with the same name "+
        						 "'" + prop.getName() + "' to the object "+ 
        						 "'" + this.getCatalogName() + "' of resource "+ 
        						 "'" + this.getCatalogName() + "'.";
        	LOG.error(error);
        	throw new RESTInternalServerException(error);
        }
        
        // The name comes from the child itself, so the key always matches getName of the stored
        // property.
        this.subProperties.put(prop.getName(), prop);
        // Only BasicProperty children can put a name into defaultProperties, and only when their
        // default value is non-null.
        if (prop instanceof BasicProperty) {
            if (((BasicProperty)prop).getDefaultValue() != null) {
                this.defaultProperties.add(prop.getName());
            }
        }
        // Any object child is indexed with this object as its parent, whatever resource and parent
        // it was built with.
        if (prop instanceof ObjectProperty) {
            this.containingResource.indexObjectProperty((ObjectProperty)prop, this);
        }
    }

    /**
     * Overloads without a limit pass Long.MAX_VALUE; missing description and attribute become null
     * and Optional.
     */
    public final Property addBase64Property(final String name) {
        return addBase64Property(name, null, PropertyAttribute.Optional, Long.MAX_VALUE);
    }
    
    public final Property addBase64Property(final String name, final PropertyAttribute attribute) {
        return addBase64Property(name, null, attribute, Long.MAX_VALUE);
    }
    
    public final Property addBase64Property(final String name, final String description) {
        return addBase64Property(name, description, PropertyAttribute.Optional, Long.MAX_VALUE);
    }
    
    public final Property addBase64Property(final String name, final String description,
                                            final PropertyAttribute attribute) {
        return addBase64Property(name, description, attribute, Long.MAX_VALUE);
    }
    
    public final Property addBase64Property(final String name, final long maxLength) {
        return addBase64Property(name, null, PropertyAttribute.Optional, maxLength);
    }
    
    public final Property addBase64Property(final String name, final String description,
                                            final long maxLength) {
        return addBase64Property(name, description, PropertyAttribute.Optional, maxLength);
    }
    
    /**
     * Every addBase64Property overload ends here, so each Base64 child gets the same name and
     * duplicate checks.
     */
    public final Property addBase64Property(final String name, final String description,
                                            final PropertyAttribute attribute,
                                            final long maxLength) {
        final Property property = new Base64Property(name, description, maxLength, attribute);
        addSubProperty(property);
        return property;
    }
    
    /**
     * A second call throws even for a different property; the varargs are copied into a new set,
     * so a call with no methods gives a default property that getIsAllowedProperty rejects for
     * every method.
     */
    public final void setDefaultProperty(final Property prop, final Method... methods) {
        if (this.defaultProperty != null) {
            final String msg = "Default property already exists on '" + this.getName() + "'";
            LOG.error(msg);
            throw new RESTInternalServerException(msg);
        }
        if (prop instanceof ResourceProperty) {
            final String msg = "Can't set a resource property as the default property for '" + this.getName() + "'";
            LOG.error(msg);
            throw new RESTInternalServerException(msg);
        }
        this.defaultProperty = prop;
        this.defaultPropertyMethods = new HashSet<Method>();
        this.defaultPropertyMethods.addAll(Arrays.asList(methods));
    }

    /**
     * Each addBasicProperty overload builds one BasicProperty and routes it through
     * addSubProperty; only the overloads with a defaultValue argument pass a default here, which
     * then lands in defaultProperties if it is non-null.
     */
    public final BasicProperty addBasicProperty(final String name, final Type type) {
        final BasicProperty prop = new BasicProperty(name, type, null, PropertyAttribute.Optional);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final PropertyAttribute attribute) {
        final BasicProperty prop = new BasicProperty(name, type, null, attribute);
        addSubProperty(prop);
        return prop;
    }
    
    /**
     * Uses the three-argument BasicProperty constructor, so the attribute is whatever that
     * constructor chooses.
     */
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description) {
        final BasicProperty prop = new BasicProperty(name, type, description);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description,
                                                final Collection<?> enumValues) {
        final BasicProperty prop = new BasicProperty(name, type, description, PropertyAttribute.Optional, enumValues);
        addSubProperty(prop);
        return prop;
    }
    
    /**
     * Example: a non-null defaultValue of 10 puts this name into getDefaultProperties; null leaves
     * it out.
     */
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description,
                                                final Collection<?> enumValues, final Object defaultValue) {
        final BasicProperty prop = new BasicProperty(name, type, description, PropertyAttribute.Optional, enumValues, defaultValue);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description,
                                                final PropertyAttribute attribute) {
        final BasicProperty prop = new BasicProperty(name, type, description, attribute);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description,
                                                final PropertyAttribute attribute,
                                                final Collection<?> enumValues) {
        final BasicProperty prop = new BasicProperty(name, type, description, attribute, enumValues);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicProperty addBasicProperty(final String name, final Type type,
                                                final String description,
                                                final PropertyAttribute attribute,
                                                final Collection<?> enumValues, final Object defaultValue) {
        final BasicProperty prop = new BasicProperty(name, type, description, attribute, enumValues, defaultValue);
        addSubProperty(prop);
        return prop;
    }
    
    /**
     * Arrays of basic values follow the same pattern; none of these overloads take a default
     * value.
     */
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, null, PropertyAttribute.Optional);
        addSubProperty(prop);
        return prop;
    }
    
    /**
     * enumValues is passed straight to the array property; description stays null and the
     * attribute is Optional.
     */
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type,
                                                          final Collection<?> enumValues) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, null, PropertyAttribute.Optional, enumValues);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type,
                                                          final PropertyAttribute attribute) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, null, attribute);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type,
                                                          final String description) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, description, PropertyAttribute.Optional);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type,
                                                          final String description,
                                                          final PropertyAttribute attribute) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, description, attribute);
        addSubProperty(prop);
        return prop;
    }
    
    public final BasicArrayProperty addBasicArrayProperty(final String name, final Type type,
                                                          final String description,
                                                          final PropertyAttribute attribute,
                                                          final Collection<?> enumValues) {
        final BasicArrayProperty prop = new BasicArrayProperty(name, type, description, attribute, enumValues);
        addSubProperty(prop);
        return prop;
    }
    
    /**
     * The child shares this object's resource and names this object as its parent, so it can be
     * filled through its own add calls right away.
     */
    public final ObjectProperty addObjectProperty(final String name) {
        return addObjectProperty(name, null);
    }
    
    /**
     * The constructor indexes the new object, and addSubProperty indexes it again under this
     * object as its parent.
     */
    public final ObjectProperty addObjectProperty(final String name, final String objectDescription) {
        final ObjectProperty obj = new ObjectProperty(name, objectDescription, PropertyAttribute.Optional, this.containingResource, this);
        addSubProperty(obj);
        return obj;
    }
    
    public final ObjectProperty addObjectProperty(final String name, final String objectDescription,
                                                  final PropertyAttribute attribute) {
        final ObjectProperty obj = new ObjectProperty(name, objectDescription, attribute, this.containingResource, this);
        addSubProperty(obj);
        return obj;
    }
    
    /**
     * The forms taking an objectName build a fresh item object inside the array; the forms taking
     * an ObjectProperty reuse an existing item definition.
     */
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final String objectName) {
        return addObjectArrayProperty(arrayNamePlural, null, objectName, null, PropertyAttribute.Optional);
    }
    
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final String arrayDescription,
                                                            final String objectName, final String objDescription) {
        final ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, arrayDescription, objectName, objDescription, PropertyAttribute.Optional, this.containingResource, this);
        addSubProperty(arrayProperty);
        return arrayProperty;
    }
    
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final String arrayDescription,
                                                            final String objectName, final String objDescription,
                                                            final PropertyAttribute attribute) {
        final ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, arrayDescription, objectName, objDescription, attribute, this.containingResource, this);
        addSubProperty(arrayProperty);
        return arrayProperty;
    }
    
    /**
     * Wraps an existing item object with no array description and the Optional attribute.
     */
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final ObjectProperty objectItem) {
        return addObjectArrayProperty(arrayNamePlural, objectItem, null);
    }
    
    /**
     * Like the two-argument form but with an explicit attribute; both descriptions stay null.
     */
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final String objectName,
                                                            final PropertyAttribute attribute) {
        return addObjectArrayProperty(arrayNamePlural, null, objectName, null, attribute);
    }
    
    /**
     * Every array built here gets this object's resource and this object as its parent.
     */
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final ObjectProperty objectItem,
                                                            final String arrayDescription) {
        final ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, objectItem, arrayDescription, PropertyAttribute.Optional, this.containingResource, this);
        addSubProperty(arrayProperty);
        return arrayProperty;
    }
    
    public final ObjectArrayProperty addObjectArrayProperty(final String arrayNamePlural,
                                                            final ObjectProperty objectItem,
                                                            final String arrayDescription,
                                                            final PropertyAttribute attribute) {
        final ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, objectItem, arrayDescription, attribute, this.containingResource, this);
        addSubProperty(arrayProperty);
        return arrayProperty;
    }
    
    /**
     * An object with no declared children accepts any structure; adding one child makes this
     * false.
     */
    public final boolean isAnyStructure() {
        return this.subProperties.isEmpty();
    }

    /**
     * Returns null when no child has that name.
     */
    public final Property getSubProperty(final String name) {
        return this.subProperties.get(name);
    }
    
    /**
     * The map's own values view in insertion order, so it reflects children added later.
     */
    public final Collection<Property> getSubProperties() {
        return this.subProperties.values();
    }
    
    // check if a particular property can be used with a particular method
    protected final boolean getIsAllowedProperty(final Property property, final Method method) {
        // The default property is judged only by the methods given to setDefaultProperty, matched
        // by identity; other children must be listed for this exact method. Example: a child made
        // required for GET alone gives true for GET and false for POST.
        if (property == this.defaultProperty) {
            return this.defaultPropertyMethods.contains(method);
        }
        Set<String> requiredMethodProps = this.requiredProperties.get(method);
        if (requiredMethodProps != null && requiredMethodProps.contains(property.getName())) {
            return true;
        }
        Set<String> optionalMethodProps = this.optionalProperties.get(method);
        if (optionalMethodProps != null && optionalMethodProps.contains(property.getName())) {
            return true;
        }
        return false;
    }


    
    /**
     * POST and PUT: read-only properties are refused for these methods, and required ones cannot
     * be made optional for them.
     */
    private static final Set<Method> writeOnlyMethods = Collections.unmodifiableSet(EnumSet.of(Method.POST, Method.PUT));
    
    /**
     * The property must already be a child, matched by name. Methods are checked and recorded one
     * by one, so a failure keeps the earlier ones; setRequiredProperty(p, GET, PUT) with a
     * read-only p records GET and then throws at PUT.
     */
    public final void setRequiredProperty(final Property property, final Method... methods) {
        if (!subProperties.containsKey(property.getName())) {
        	throw new RESTInternalServerException("The required property '"+property.getName()+"' is not contained by this resource");
        }
        
        for (final Method method : methods) {
            if (writeOnlyMethods.contains(method) && property.isReadOnly()) {
            	throw new RESTInternalServerException("A readonly property cannot be applied to POST or PUT methods");
            }
        
            // A name that is optional for this method cannot also be required for it.
            Set<String> methodOptionalProps = this.optionalProperties.get(method);
            if ((methodOptionalProps != null) && (methodOptionalProps.contains(property.getName()))) {
            	final String error = 	"The property '" + property.getName() + "' "+ 
										"can't be used for '" + method.toString() + "' "+ 
										"on '" + this.getCatalogName() + "' "+ 
										"because it is already listed as optional.";
            	LOG.error(error);
            	throw new RESTInternalServerException(error);
            }
            
            // Creates the set on first use for a method.
            Set<String> methodRequiredProps = this.requiredProperties.get(method);
            if (methodRequiredProps == null) {
                this.requiredProperties.put(method,methodRequiredProps = new HashSet<String>());
            }
            methodRequiredProps.add(property.getName());
        }
    }
    
    /**
     * Never returns null: a method with no required list gets an empty immutable set, otherwise
     * the stored set itself.
     */
    protected final Set<String> getRequiredProperties(final Method method) {
        Set<String> reqProps = this.requiredProperties.get(method);

        if (reqProps == null) {
            reqProps = Collections.emptySet();
        }
        return reqProps;
    }
    
    /**
     * Same steps and partial-recording behaviour as setRequiredProperty. A property whose own
     * attribute is Required may still be optional for methods other than POST and PUT, such as
     * GET.
     */
    public final void setOptionalProperty(final Property property, final Method... methods) {
        if (!this.subProperties.containsKey(property.getName())) {
        	throw new RESTInternalServerException("The optional property '"+property.getName()+"' is not contained by this resource");	        
        }
        
        for (final Method method : methods) {
            if (writeOnlyMethods.contains(method)) {
                if (property.isRequired()) {
                	throw new RESTInternalServerException("A required property cannot be made optional for POST or PUT methods");
                }
                if (property.isReadOnly()) {
                	throw new RESTInternalServerException("A readonly property cannot be applied to POST or PUT methods");
                }
            }
        
            // A name that is required for this method cannot also be optional for it.
            Set<String> methodRequiredProps = this.requiredProperties.get(method);
            if (methodRequiredProps != null && methodRequiredProps.contains(property.getName())) {
            	final String error =  	"The property '" + property.getName() + "' "+ 
	              						"can't be used for '" + method.toString() + "' "+ 
	              						"on '" + this.getCatalogName() + "' "+ 
	              						"because it is already listed as required.";
            	LOG.error(error);
            	throw new RESTInternalServerException(error);
            }
            
            // Creates the set on first use for a method.
            Set<String> methodOptionsProps = this.optionalProperties.get(method);
            if (methodOptionsProps == null) {
                this.optionalProperties.put(method, methodOptionsProps = new HashSet<String>());
            }
            methodOptionsProps.add(property.getName());
        }
    }
    
    /**
     * Read-only view of the names of children with non-null defaults; when there are none, the
     * shared empty set is returned.
     */
    protected final Set<String> getDefaultProperties() {
        return this.defaultProperties.isEmpty()
               ? Collections.<String>emptySet()
               : Collections.unmodifiableSet(this.defaultProperties);
    }
    
    /**
     * Null until setDefaultProperty has been called.
     */
    public final Property getDefaultProperty() {
        return this.defaultProperty;
    }
    
    /**
     * The name is whatever the resource stored for this object when indexObjectProperty ran.
     */
    public final String getCatalogName() {
        return this.containingResource.getObjectCatalogNameMap().get(this);
    }
    
    /**
     * The base call writes the description and, for Swagger, readOnly or x-nullable, but no type
     * because this is an OBJECT. The $ref uses the catalog name passed through
     * WebUtil.camelCaseString, so objects with the same catalog name point at the same definition.
     */
    @Override
    protected void writeJsonMetadata(final RESTRequest request, final boolean forSwagger) {
    	// ObjectProperties are defined in the Swagger 2.0 spec definitions section
        // and referenced using the $ref field.
        super.writeJsonMetadata(request, forSwagger);
        final JSONWriter writer = request.getJSONWriter();
        writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(this.getCatalogName()));
    }
}
