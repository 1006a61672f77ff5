package com.oracle.determinations.web.rest;

import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A ResourceDescriptor describes a REST resource.
 * <p>
 * It holds the resource names and description, the supported methods, the operation overrides, the response status
 * codes per method and the properties of the resource with their required and optional use per method.
 */
public abstract class ResourceDescriptor {

  /**
   * Shared by all descriptors; used to log each configuration error just before the matching
   * RESTInternalServerException is thrown.
   */
  private static final Logger LOG = LogManager.getLogger(ResourceDescriptor.class);

  /**
   * The unique REST URI name for the resource.
   */
  protected final String uriName;

  /**
   * The 'nice' human name in the resource catalog.
   */
  protected final String catalogName;

  /**
   * The documentation description of the resource.
   */
  protected final String resourceDescription;

  /**
   * The request methods that are supported for the resource.
   */
  protected final Set<Method> methodsSupported;

  /**
   * The method/operation summary overrides, if any.
   */
  protected final Map<Method, String> summaryOverrides;

  /**
   * The method/operation description overrides, if any.
   */
  protected final Map<Method, String> descriptionOverrides;

  /**
   * The request body override definition, if any.
   */
  protected final Map<Method, String> reqBodyOverrides;

  /**
   * The supported response status codes per method.
   */
  protected final Map<Method, Map<String, String>> responseCodes;

  /**
   * {@code true} if the resource is 'accessible' i.e. it supports at least one method besides OPTIONS.
   */
  protected final boolean isAccessible;

  /**
   * The contained properties of the resource, by name, in insertion order.
   */
  protected final LinkedHashMap<String, Property> properties;
  /**
   * Sets of the mandatory property names per method.
   */
  protected final EnumMap<Method, Set<String>> requiredProperties;

  /**
   * Sets of the non mandatory property names per method.
   */
  protected final EnumMap<Method, Set<String>> optionalProperties;

  /**
   * Names of the properties with default values.
   */
  protected final Set<String> defaultProperties;

  /**
   * The map of catalog names (tree paths) to the indexed object properties.
   */
  protected final HashMap<String, Property> catalogNameObjectMap;
  /**
   * The map of indexed object properties to their catalog names (tree paths).
   */
  protected final HashMap<Property, String> objectCatalogNameMap;

  /**
   * The map of indexed object to its direct parent in the object tree. It is used to expand the catalog name of an
   * object when names conflict.
   */
  protected final HashMap<Property, Property> objectParentMap;

  /**
   * Indicates if the resource supports a custom action.
   */
  private final boolean supportsCustomAction;

  /**
   * Constructor with specified uriName.
   *
   * @param uriName             The name of the resource in the deployed REST URI.
   * @param resourceDescription The documentation description of the resource.
   * @param methodsSupported    The HTTP methods supported by the resource.
   * @param responseCodes       The supported response status codes per method.
   */
  public ResourceDescriptor(String uriName, String catalogName, String resourceDescription,
      Map<Method, String> summaryOverrides, Map<Method, String> descriptionOverrides, Map<Method, String> reqBodyOverrides,
      Set<Method> methodsSupported, Map<Method, Map<String, String>> responseCodes, boolean supportsCustomAction) {

    // Mandatory name
    this.uriName = Objects.requireNonNull(uriName);

    // Text information
    this.catalogName = catalogName;
    this.resourceDescription = resourceDescription;

    // Construct model and set default OPTIONS operation
    this.methodsSupported = EnumSet.of(Method.OPTIONS);
    // OPTIONS is always supported. A null argument leaves OPTIONS as the only method, and an
    // OPTIONS in the argument merges into the existing entry.
    if (methodsSupported != null)
      this.methodsSupported.addAll(methodsSupported);
    // Since OPTIONS is always in the set, a size above 1 means some other method is supported. The
    // flag is computed once here and is not updated by later changes to methodsSupported.
    this.isAccessible = this.methodsSupported.size() > 1;

    // Set the summary and description overrides
    this.summaryOverrides = summaryOverrides;
    // The override maps are stored as given and may be null. The getters return them unchanged, so
    // callers must handle null.
    this.descriptionOverrides = descriptionOverrides;
    this.reqBodyOverrides = reqBodyOverrides;

    // Set the response codes
    this.responseCodes = responseCodes == null ? ResponseUtils.DEFAULT_RESPONSE_MAP : responseCodes;

    // The supplied response codes or the default map are in place at this point; getResponseCodes
    // falls back to an empty map for methods missing from either.
    this.supportsCustomAction = supportsCustomAction;

    // Create storage
    this.properties = new LinkedHashMap<>();
    // The per-method name sets are created lazily by setRequiredProperty and setOptionalProperty.
    // A method that was never configured therefore maps to null, not to an empty set.
    this.requiredProperties = new EnumMap<>(Method.class);
    this.optionalProperties = new EnumMap<>(Method.class);
    this.defaultProperties = new HashSet<>();

    // These three maps are filled only by indexObjectProperty and expandObjectIndexName, and are
    // keyed or valued by Property instances.
    this.catalogNameObjectMap = new HashMap<>();
    this.objectCatalogNameMap = new HashMap<>();
    this.objectParentMap = new HashMap<>();
  }

  /**
   * Get the name of the resource in the deployed REST URI.
   */
  public final String getUriName() {
    return this.uriName;
  }

  /**
   * Get the 'nice' human name in the resource catalog.
   */
  public final String getCatalogName() {
    return this.catalogName;
  }

  /**
   * Get the documentation description of the resource.
   */
  public final String getResourceDescription() {
    return this.resourceDescription;
  }

  /**
   * Get the operation summary overrides, if any.
   */
  public final Map<Method, String> getSummaryOverrides() {
    return summaryOverrides;
  }

  /**
   * Get the operation description overrides, if any.
   */
  public final Map<Method, String> getDescriptionOverrides() {
    return descriptionOverrides;
  }

  /**
   * Get the request body overrides, if any.
   */
  public final Map<Method, String> getRequestBodyOverrides() {
    return reqBodyOverrides;
  }

  /**
   * Get the the CSV list of supported HTTP methods for the resource.
   */
  public final String listSupportedMethods() {
    StringBuilder sb = new StringBuilder(40);
    // EnumSet iterates in enum declaration order. The list order is therefore fixed by Method, not
    // by the order the constructor received the methods.
    for (Method m : this.methodsSupported) {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(m.toString());
    }

    return sb.toString();
  }

  /**
   * Indicates if the resource can be accessed i.e. it supports at least one method besides OPTIONS.
   */
  public final boolean isAccessible() {
    return this.isAccessible;
  }

  /**
   * Indicates if the resource can support GET
   */
  public final boolean supportsGet() {
    return this.methodsSupported.contains(Method.GET);
  }

  /**
   * Indicates if the resource can support PUT
   */
  public final boolean supportsPut() {
    return this.methodsSupported.contains(Method.PUT);
  }

  /**
   * Indicates if the resource can support DELETE
   */
  public final boolean supportsDelete() {
    return this.methodsSupported.contains(Method.DELETE);
  }

  /**
   * Indicates if the resource can support PATCH
   */
  public final boolean supportsPatch() {
    return this.methodsSupported.contains(Method.PATCH);
  }

  /**
   * Indicates if the resource can support POST
   */
  public final boolean supportsPost() {
    return this.methodsSupported.contains(Method.POST);
  }

  /**
   * Indicates if the resource can support a specified method
   */
  public final boolean supportsMethod(Method method) {
    return this.methodsSupported.contains(method);
  }

  /**
   * Indicates if the resource can support custom action.
   */
  public final boolean supportsCustomAction() {
    return this.supportsCustomAction;
  }

  /**
   * Add a non null Property to the resource. Property names must be unique within the resource.
   */
  private final void addProperty(String name, Property prop) {
    // Names must be unique within the resource. The first definition is kept and a second one with
    // the same name fails.
    if (this.properties.containsKey(name)) {
      String error = "Cannot add multiple properties with the same name '" + prop.getName() + "' to the resource '" + getCatalogName() + "'.";
      LOG.error(error);
      throw new RESTInternalServerException(error);
    }

    this.properties.put(name, prop);
  }

  /**
   * Add a base64 encoded string property to the resource.
   */
  public final Property addBase64Property(String name) {
    // Long.MAX_VALUE as maxLength leaves the encoded length without a practical limit.
    return addBase64Property(name, null, PropertyAttribute.Optional, Long.MAX_VALUE);
  }

  /**
   * Add a base64 encoded string property to the resource.
   */
  public final Property addBase64Property(String name, PropertyAttribute attribute) {
    return addBase64Property(name, null, attribute, Long.MAX_VALUE);
  }

  /**
   * Add a base64 encoded string property to the resource.
   */
  public final Property addBase64Property(String name, String description) {
    return addBase64Property(name, description, PropertyAttribute.Optional, Long.MAX_VALUE);
  }

  /**
   * Add a base64 encoded string property to the resource.
   */
  public final Property addBase64Property(String name, String description, PropertyAttribute attribute) {
    return addBase64Property(name, description, attribute, Long.MAX_VALUE);
  }

  /**
   * Add a base64 encoded string property to the resource and define maximum allowed encoded length.
   */
  public final Property addBase64Property(String name, long maxLength) {
    return addBase64Property(name, null, PropertyAttribute.Optional, maxLength);
  }

  /**
   * Add a base64 encoded string property to the resource and define maximum allowed encoded length.
   */
  public final Property addBase64Property(String name, String description, long maxLength) {
    return addBase64Property(name, description, PropertyAttribute.Optional, maxLength);
  }

  /**
   * Add a base64 encoded string property to the resource and define maximum allowed encoded length.
   */
  public final Property addBase64Property(String name, String description, PropertyAttribute attribute, long maxLength) {
    Property property = new Base64Property(name, description, maxLength, attribute);
    addProperty(name, property);
    return  property;
  }

  /**
   * Add a non mandatory basic property to the resource.
   */
  public final Property addBasicProperty(String name, Type type) {
    return addBasicProperty(name, type, null, PropertyAttribute.Optional, null);
  }

  /**
   * Add a non mandatory basic property to the resource.
   */
  public final Property addBasicProperty(String name, Type type, String description) {
    return addBasicProperty(name, type, description, PropertyAttribute.Optional, null);
  }

  /**
   * Add a non mandatory basic property with defined value enum to the resource.
   */
  public final Property addBasicProperty(String name, Type type, String description, Collection<?> enumValues) {
    return addBasicProperty(name, type, description, PropertyAttribute.Optional, enumValues);
  }

  /**
   * Add a non mandatory basic property with defined value enum and default value to the resource.
   */
  public final Property addBasicProperty(String name, Type type, String description, Collection<?> enumValues, Object defaultValue) {
    return addBasicProperty(name, type, description, PropertyAttribute.Optional, enumValues, defaultValue);
  }

  /**
   * Add a basic property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final Property addBasicProperty(String name, Type type, String description, PropertyAttribute attribute) {
    return addBasicProperty(name, type, description, attribute, null);
  }

  /**
   * Add a basic property with defined value enum to the resource. The mandatory state is not set, but can be set at an
   * operation level.
   */
  public final Property addBasicProperty(String name, Type type, String description, PropertyAttribute attribute, Collection<?> enumValues) {
    BasicProperty property = new BasicProperty(name, type, description, attribute, enumValues);
    addProperty(name, property);
    // A non-null default value of the BasicProperty is recorded in
    // defaultProperties, which getDefaultProperties exposes.
    if (property.getDefaultValue() != null)
      defaultProperties.add(property.getName());
    return property;
  }

  /**
   * Add a basic property with defined value enum and default value to the resource. The mandatory state is not set, but can be set at an
   * operation level.
   */
  public final Property addBasicProperty(String name, Type type, String description, PropertyAttribute attribute, Collection<?> enumValues, Object defaultValue) {
    BasicProperty property = new BasicProperty(name, type, description, attribute, enumValues, defaultValue);
    addProperty(name, property);
    if (property.getDefaultValue() != null)
      defaultProperties.add(property.getName());
    return property;
  }

  /**
   * Add a basic array property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type arrayType) {
    return addBasicArrayProperty(arrayName, arrayType, null, PropertyAttribute.Optional, null);
  }

  /**
   * Add a basic array property with defined item value enum to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type type, Collection<?> enumValues) {
    return addBasicArrayProperty(arrayName, type, null, PropertyAttribute.Optional, enumValues);
  }

  /**
   * Add a basic array property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type arrayType, PropertyAttribute attribute) {
    return addBasicArrayProperty(arrayName, arrayType, null, attribute, null);
  }

  /**
   * Add a basic array property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type arrayType, String arrayDescription) {
    return addBasicArrayProperty(arrayName, arrayType, arrayDescription, PropertyAttribute.Optional, null);
  }

  /**
   * Add a basic array property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type arrayType, String arrayDescription, PropertyAttribute attribute) {
    return addBasicArrayProperty(arrayName, arrayType, arrayDescription, attribute, null);
  }

  /**
   * Add a basic array property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final BasicArrayProperty addBasicArrayProperty(String arrayName, Type arrayType, String description, PropertyAttribute attribute, Collection<?> enumValues) {
    BasicArrayProperty property = new BasicArrayProperty(arrayName, arrayType, description, attribute, enumValues);
    addProperty(arrayName, property);
    return property;
  }

  /**
   * Add a non mandatory object property to the resource.
   */
  public final ObjectProperty addObjectProperty(String name) {
    return addObjectProperty(name, null, PropertyAttribute.Optional);
  }

  /**
   * Add an optional object property to the resource.
   */
  public final ObjectProperty addObjectProperty(String name, String objectDescription) {
    return addObjectProperty(name, objectDescription, PropertyAttribute.Optional);
  }

  /**
   * Add an object property to the resource. The mandatory state is not set, but can be set at an operation level.
   */
  public final ObjectProperty addObjectProperty(String name, String objectDescription, PropertyAttribute attribute) {
    // The object is constructed before addProperty checks the name, so construction runs even when
    // the name turns out to be a duplicate.
    ObjectProperty property = new ObjectProperty(name, objectDescription, attribute, this);
    addProperty(name, property);
    return property;
  }

  /**
   * Add a object array property to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, String objectName) {
    return addObjectArrayProperty(arrayNamePlural, null, objectName, null, PropertyAttribute.Optional);
  }

  /**
   * Add a object array property to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, String objectName, PropertyAttribute attribute) {
    return addObjectArrayProperty(arrayNamePlural, null, objectName, null, attribute);
  }

  /**
   * Add a object array property to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, String arrayDescription, String objectName, String objDescription) {
    return addObjectArrayProperty(arrayNamePlural, arrayDescription, objectName, objDescription, PropertyAttribute.Optional);
  }

  /**
   * Add a object array property to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, String arrayDescription, String objectName,
      String objDescription, PropertyAttribute attribute) {
    ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, arrayDescription, objectName, objDescription, attribute, this, null);
    addProperty(arrayNamePlural, arrayProperty);
    return arrayProperty;
  }

  /**
   * Add a object array property with the given item object to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, ObjectProperty objectItem) {
    return addObjectArrayProperty(arrayNamePlural, objectItem, null, PropertyAttribute.Optional);
  }

  /**
   * Add a object array property with the given item object to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, ObjectProperty objectItem, String arrayDescription) {
    return addObjectArrayProperty(arrayNamePlural, objectItem, arrayDescription, PropertyAttribute.Optional);
  }

  /**
   * Add a object array property with the given item object to the resource.
   */
  public final ObjectArrayProperty addObjectArrayProperty(String arrayNamePlural, ObjectProperty objectItem, String arrayDescription,
      PropertyAttribute attribute) {
    ObjectArrayProperty arrayProperty = new ObjectArrayProperty(arrayNamePlural, objectItem, arrayDescription, attribute, this, null);
    addProperty(arrayNamePlural, arrayProperty);
    return arrayProperty;
  }

  /**
   * Index an object property with it's tree path. Objects are first indexed as RESOURCENAME-OBJNAME; on a name conflict
   * the parent path is used instead - i.e. PARENTNAME-OBJNAME - and conflicting objects are expanded further.
   */
  protected void indexObjectProperty(Property obj, Property parent) {
    // Since && binds tighter than ||, this rejects three cases: a null obj, an obj that is neither
    // an object nor an object array, and a non-null parent that is neither.
    if (obj == null || !(obj instanceof ObjectProperty) && !(obj instanceof ObjectArrayProperty)
        || parent != null && !(parent instanceof ObjectProperty) && !(parent instanceof ObjectArrayProperty)) {
      String error = "Only Objects and ObjectArrays can be indexed. The resource '" + getCatalogName() + "' is violating this!";
      LOG.error(error);
      throw new RESTInternalServerException(error);
    }

    // Indexing is done once per object. A repeated call for an already indexed object returns
    // without changes, and the parent recorded first is kept.
    if (!objectParentMap.containsKey(obj)) {
      objectParentMap.put(obj, parent);

      // The first candidate is the resource catalog name plus the object name; for example,
      // catalog "Case" and object "child" give "Case-child".
      String catName = getCatalogName() + "-" + obj.getName();
      if (catalogNameObjectMap.containsKey(catName)) {

        // On a conflict, a non-null parent supplies a second candidate: the parent's catalog name
        // plus the object name, e.g. "Household" and "member" give "Household-member". If that
        // name is free, obj takes it and the earlier holder keeps its name. If it is also taken,
        // or there is no parent, the current holder of catName is pushed further out.
        if (parent == null || (catName = (parent instanceof ObjectProperty ? ((ObjectProperty) parent).getCatalogName()
            : ((ObjectArrayProperty) parent).getCatalogName()) + "-" + obj.getName()) == null
            || catalogNameObjectMap.containsKey(catName)) {
          // Expand path if possible
          Property otherObj = catalogNameObjectMap.get(catName);
          // Only if the holder could be moved does obj take catName; otherwise the names cannot be
          // separated and indexing fails.
          if (!expandObjectIndexName(otherObj)) {
            String error = "Cannot add multiple objects with the same name '" + obj.getName() + "' to the resource '"
                + getCatalogName() + "' unless they are the same object definition (tree structure).";
            LOG.error(error);
            throw new RESTInternalServerException(error);
          }
        }
      }

      // After a successful move, catName may still map to the moved holder; this put replaces that
      // entry with obj. The holder's own reverse entry was already updated during the move.
      catalogNameObjectMap.put(catName, obj);
      objectCatalogNameMap.put(obj, catName);
    }
  }

  /**
   * Expand the parent path for an object in the object index map. It will expand till no conflict to is found to the
   * "root" of the object processing tree.
   */
  private boolean expandObjectIndexName(Property obj) {
    // A top-level object has a null parent, so it has no longer name to move to.
    Property parent = objectParentMap.get(obj);
    if (parent == null)
      return false;

    // Same naming rule as indexObjectProperty: the parent's catalog name, "-", and the object
    // name.
    String catName = (parent instanceof ObjectProperty ? ((ObjectProperty) parent).getCatalogName()
        : ((ObjectArrayProperty) parent).getCatalogName()) + "-" + obj.getName();
    // If the name is free, obj moves there. The caller then overwrites obj's previous name entry
    // with the new occupant.
    if (!catalogNameObjectMap.containsKey(catName)) {
      catalogNameObjectMap.put(catName, obj);
      objectCatalogNameMap.put(obj, catName);
      return true;
    }

    Property otherObj = catalogNameObjectMap.get(catName);
    // If the name is taken, its holder is moved one step first, recursively; obj takes the name
    // only once it is vacated.
    if (expandObjectIndexName(otherObj)) {
      catalogNameObjectMap.put(catName, obj);
      objectCatalogNameMap.put(obj, catName);
      return true;
    }

    return false;
  }

  /**
   * Validate if a property is marked as used on specified reporting method.
   */
  protected final boolean getIsAllowedProperty(Property property, Method method) {
    // A property is allowed on a method only if its name is listed as required or optional for
    // that method. An unconfigured method allows nothing.
    Set<String> requiredMethodProps = requiredProperties.get(method);
    if (requiredMethodProps != null && requiredMethodProps.contains(property.getName()))
      return true;

    Set<String> optionalMethodProps = optionalProperties.get(method);
    if (optionalMethodProps != null && optionalMethodProps.contains(property.getName()))
      return true;

    return false;
  }

  /**
   * Write only methods (POST, PUT)
   */
  private final static Set<Method> writeOnlyMethods = Collections.unmodifiableSet(EnumSet.of(Method.POST, Method.PUT));

  /**
   * Set a property to mandatory on the supplied methods.
   */
  public final void setRequiredProperty(Property property, Method... methods) {
    // Membership is checked by name only, so a different Property instance with the same name is
    // accepted.
    if (!this.properties.containsKey(property.getName()))
      throw new RESTInternalServerException("The required property '" + property.getName() + "' is not contained by this resource");

    // Methods are applied in order. A failure leaves the earlier methods in the list recorded, and
    // an empty list changes nothing.
    for (Method method : methods) {
      // A read-only property cannot be required on POST or PUT.
      if (writeOnlyMethods.contains(method)) {
        if (property.isReadOnly())
          throw new RESTInternalServerException("A readonly property cannot be applied to POST or PUT methods");
      }

      // A name is either required or optional for a given method, never both. Whichever is set
      // first stays, and the other call fails.
      Set<String> methodOptionalProps = this.optionalProperties.get(method);
      if (methodOptionalProps != null && methodOptionalProps.contains(property.getName())) {
        String error = "The property '" + property.getName() + "' can't be used for '" + method.toString() + "' on '" + getCatalogName()
            + "' because it is already listed as optional.";
        LOG.error(error);
        throw new RESTInternalServerException(error);
      }

      Set<String> methodRequiredProps = this.requiredProperties.get(method);
      // Repeating the same name for a method has no effect, because the set ignores duplicates.
      if (methodRequiredProps == null)
        this.requiredProperties.put(method, methodRequiredProps = new HashSet<>());

      methodRequiredProps.add(property.getName());
    }
  }

  /**
   * Get the required properties.
   */
  protected final Set<String> getRequiredProperties(Method method) {
    // Never returns null. When a set exists, the stored set itself is returned rather than a copy.
    Set<String> reqProps = this.requiredProperties.get(method);
    if (reqProps == null)
      reqProps = Collections.emptySet();

    return reqProps;
  }

  /**
   * Get the default properties.
   */
  protected final Set<String> getDefaultProperties() {
    // The non-empty result is a read-only view that reflects later additions to defaultProperties.
    return defaultProperties.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(defaultProperties);
  }

  /**
   * Set a property to non-mandatory on the supplied methods.
   */
  public final void setOptionalProperty(Property property, Method... methods) {
    // Membership is checked by name only, as in setRequiredProperty.
    if (!this.properties.containsKey(property.getName()))
      throw new RESTInternalServerException("The optional property '" + property.getName() + "' is not contained by this resource");

    for (Method method : methods) {
      if (writeOnlyMethods.contains(method)) {
        // A property whose attribute makes it required cannot be downgraded to optional on POST or
        // PUT.
        if (property.isRequired())
          throw new RESTInternalServerException("A required property cannot be made optional for POST or PUT methods");

        if (property.isReadOnly())
          throw new RESTInternalServerException("A readonly property cannot be applied to POST or PUT methods");
      }

      Set<String> methodRequiredProps = this.requiredProperties.get(method);
      // Mirrors the conflict check in setRequiredProperty; a name already required for this method
      // cannot also be made optional.
      if (methodRequiredProps != null && methodRequiredProps.contains(property.getName())) {
        String error = "The property '" + property.getName() + "' can't be used for '" + method.toString() + "' on '" + getCatalogName()
            + "' because it is already listed as required.";
        LOG.error(error);
        throw new RESTInternalServerException(error);
      }

      Set<String> methodOptionsProps = this.optionalProperties.get(method);
      if (methodOptionsProps == null)
        this.optionalProperties.put(method, methodOptionsProps = new HashSet<>());

      methodOptionsProps.add(property.getName());
    }
  }

  /**
   * Get the insertion ordered Map of all descriptor properties with their keys.
   */
  protected final Map<String, Property> getPropertyMap() {
    // Returns the internal map itself, not a copy. Iteration follows insertion order.
    return this.properties;
  }

  /**
   * Get all defined descriptor properties.
   */
  protected final Collection<Property> getProperties() {
    return this.properties.values();
  }

  /**
   * Get a descriptor property by name.
   */
  protected final Property getProperty(String propertyName) {
    return this.properties.get(propertyName);
  }

  /**
   * Get the map with the object to their fully qualified "path" name.
   */
  protected final HashMap<Property, String> getObjectCatalogNameMap() {
    return this.objectCatalogNameMap;
  }

  /**
   * Get an unmodifiable collection of the resource descriptor properties.
   */
  public Collection<Property> getDescriptorProperties() {
    return Collections.unmodifiableCollection(this.properties.values());
  }

  /**
   * Get an array list of all ObjectProperty indexed by this resource descriptor.
   */
  public ArrayList<ObjectProperty> getObjectProperties() {
    // Find all indexed object properties in descriptor
    ArrayList<ObjectProperty> objects = new ArrayList<>(this.objectCatalogNameMap.size());
    // Only ObjectProperty entries are returned; indexed ObjectArrayProperty entries are skipped.
    // The order follows HashMap iteration, not insertion order.
    for (Property prop : this.objectCatalogNameMap.keySet()) {
      if (prop instanceof ObjectProperty)
        objects.add((ObjectProperty) prop);
    }

    return objects;
  }

  /**
   * Get a map of supported response codes for an HTTP method.
   *
   * @param method The method to get response codes for.
   */
  protected Map<String, String> getResponseCodes(Method method) {
    // A method missing from the response map yields an empty map. A present map is returned as a
    // read-only view.
    Map<String, String> responseCodes = this.responseCodes.get(method);
    if (responseCodes == null)
      return Collections.<String, String> emptyMap();

    return Collections.unmodifiableMap(responseCodes);
  }

  /**
   * Get a copy of this resource with the supplied prefixes.
   */
  public abstract ResourceDescriptor copy(String opPrefix, String catalogPrefix);

  /**
   * Get a copy of this resource with the supplied prefixes.<br>
   * This method allows for overriding the operation summary and description in the copy.
   */
  public abstract ResourceDescriptor copy(String opPrefix, String catalogPrefix, Map<Method, String> summaryOverrides, Map<Method, String> descriptionOverrides);

  /**
   * Indicates if this resource is a copy.
   */
  protected abstract boolean isCopy();

  /**
   * Get the unique catalog name of the resource.
   */
  protected abstract String getUniqueCatalogName();

}
