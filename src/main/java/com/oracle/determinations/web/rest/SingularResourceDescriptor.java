/*
 * Describes a REST resource whose instances are identified by a named field, and builds
 * independent copies of that description. Every constructor except the first delegates to the last
 * one, which hands all settings to ResourceDescriptor and stores the identifying field name.
 * Properties are added into the inherited property map, keyed by name. The copy methods rebuild a
 * descriptor from this one's settings, fill its maps from the original, and then mark it as a copy
 * with an operation prefix, which getUniqueCatalogName uses to prefix the catalog name.
 */
package com.oracle.determinations.web.rest;

import java.util.Map;
import java.util.Set;

/**
 * Descriptor for a single resource, with the name of the field that identifies an instance.
 */
public class SingularResourceDescriptor extends ResourceDescriptor {
   /**
    * Set once by a constructor and never changed; subclasses read it through
    * getIdentifyingFieldName.
    */
   private final String identifyingFieldName;
   
   /**
    * False for any descriptor made by a constructor; only the copy methods set it to true.
    */
   private boolean isCopy = false;
   /**
    * Stays null on originals; getUniqueCatalogName reads it only when isCopy is true.
    */
   private String opPrefix = null;
   
   
   /**
    * Uses DEFAULT_RESPONSE_MAP. It has no summary, description or request-body overrides, and no
    * custom action.
    */
   public SingularResourceDescriptor(String uriName, String catalogName, String description, String identifyingFieldName, Set<RESTRequest.Method> methodsSupported) {
      super(uriName, catalogName, description, null, null, null, methodsSupported, ResponseUtils.DEFAULT_RESPONSE_MAP, false);
      this.identifyingFieldName = identifyingFieldName;
   }
   
   /**
    * Delegates with no request-body overrides and no custom action.
    */
   public SingularResourceDescriptor(String uriName, String catalogName, String description, Map<RESTRequest.Method, String> summaryOverrides, Map<RESTRequest.Method, String> descriptionOverrides, String identifyingFieldName, Set<RESTRequest.Method> methodsSupported, Map<RESTRequest.Method, Map<String, String>> responseCodes) {
      this(uriName, catalogName, description, summaryOverrides, descriptionOverrides, null, identifyingFieldName, methodsSupported, responseCodes, false);
   }

   /**
    * Delegates with custom action support turned off.
    */
   public SingularResourceDescriptor(String uriName, String catalogName, String description, Map<RESTRequest.Method, String> summaryOverrides, Map<RESTRequest.Method, String> descriptionOverrides, Map<RESTRequest.Method, String> reqBodyOverrides, String identifyingFieldName, Set<RESTRequest.Method> methodsSupported, Map<RESTRequest.Method, Map<String, String>> responseCodes) {
      this(uriName, catalogName, description, summaryOverrides, descriptionOverrides, reqBodyOverrides, identifyingFieldName, methodsSupported, responseCodes, false);
   }
   
   /**
    * Delegates with no request-body overrides.
    */
   public SingularResourceDescriptor(String uriName, String catalogName, String description, Map<RESTRequest.Method, String> summaryOverrides, Map<RESTRequest.Method, String> descriptionOverrides, String identifyingFieldName, Set<RESTRequest.Method> methodsSupported, Map<RESTRequest.Method, Map<String, String>> responseCodes, final boolean supportsCustomAction) {
      this(uriName, catalogName, description, summaryOverrides, descriptionOverrides, null, identifyingFieldName, methodsSupported, responseCodes, supportsCustomAction);
   }
   	
   /**
    * The other constructors, apart from the first, end here.
    */
   public SingularResourceDescriptor(String uriName, String catalogName, String description, Map<RESTRequest.Method, String> summaryOverrides, Map<RESTRequest.Method, String> descriptionOverrides, Map<RESTRequest.Method, String> reqBodyOverrides, String identifyingFieldName, Set<RESTRequest.Method> methodsSupported, Map<RESTRequest.Method, Map<String, String>> responseCodes, final boolean supportsCustomAction) {
      super(uriName, catalogName, description, summaryOverrides, descriptionOverrides, reqBodyOverrides, methodsSupported, responseCodes, supportsCustomAction);
      this.identifyingFieldName = identifyingFieldName;
   }
   
   /**
    * Registering a name that already exists replaces the earlier property.
    */
   public ResourceProperty addResourceProperty(String name, ResourceDescriptor subResourceDescriptor) {
      final ResourceProperty property = new ResourceProperty(name, subResourceDescriptor);
      getPropertyMap().put(name, property);
      return property;
   }
   
   /**
    * Same replace-on-duplicate rule as the method above, but the property also carries the given
    * attribute.
    */
   public ResourceProperty addResourceProperty(String name, ResourceDescriptor subResourceDescriptor, Property.PropertyAttribute attribute) {
      final ResourceProperty property = new ResourceProperty(name, attribute, subResourceDescriptor);
      getPropertyMap().put(name, property);
      return property;
   }
   
   protected final String getIdentifyingFieldName() {
      return identifyingFieldName;
   }
   
   @Override
   public SingularResourceDescriptor copy(String opPrefix, String newUri) {
      // The override maps, methods set and response codes are passed by reference, so the copy
      // shares them with the original. The URI changes only when newUri is non-null; the catalog
      // name is always kept.
      final SingularResourceDescriptor copy = new SingularResourceDescriptor(newUri != null ? newUri : this.uriName, catalogName, this.resourceDescription, this.summaryOverrides, this.descriptionOverrides, this.reqBodyOverrides, this.identifyingFieldName, this.methodsSupported, this.responseCodes, this.supportsCustomAction());
      
      final Map<String, Property> copyProps = copy.getPropertyMap();
      
      // Resource-typed properties are copied through ResourceProperty.copy with the same prefix,
      // so nested resources are copied too. Every other property object is shared with the
      // original.
      for (Map.Entry<String, Property> entry : properties.entrySet()) {
         if (entry.getValue().getType().equals(Property.Type.RESOURCE))
            copyProps.put(entry.getKey(), ((ResourceProperty)entry.getValue()).copy(opPrefix));
         else
            copyProps.put(entry.getKey(), entry.getValue());
      }

      // These putAll calls copy the entries only. Map values are shared with the original.
      copy.requiredProperties.putAll(this.requiredProperties);
      copy.optionalProperties.putAll(this.optionalProperties);
      
      // Copies the three object maps' entries into the new descriptor's own maps, so later puts on
      // either descriptor do not reach the other.
      copy.catalogNameObjectMap.putAll(this.catalogNameObjectMap);
      copy.objectCatalogNameMap.putAll(this.objectCatalogNameMap);
      copy.objectParentMap.putAll(this.objectParentMap);
      
      // Set after construction, because no constructor takes these values. They make
      // getUniqueCatalogName add the prefix.
      copy.isCopy = true;
      copy.opPrefix = opPrefix;
      
      return copy;
   }
   
   @Override
   public SingularResourceDescriptor copy(String opPrefix, String newUri, Map<RESTRequest.Method, String> summaryOverrides, Map<RESTRequest.Method, String> descriptionOverrides) {
      // Same as the copy above, except that a non-null summary or description override map
      // replaces the original's. For example, passing null summaries and a new description map
      // keeps the old summaries and uses the new descriptions.
      final SingularResourceDescriptor copy = new SingularResourceDescriptor(newUri != null ? newUri : this.uriName, catalogName, this.resourceDescription, summaryOverrides == null ? this.summaryOverrides : summaryOverrides, descriptionOverrides == null ? this.descriptionOverrides : descriptionOverrides, this.reqBodyOverrides, this.identifyingFieldName, this.methodsSupported, this.responseCodes, this.supportsCustomAction());
      
      final Map<String, Property> copyProps = copy.getPropertyMap();
      
      // Resource properties are copied with the prefix; all other properties are shared objects.
      for (Map.Entry<String, Property> entry : properties.entrySet()) {
         if (entry.getValue().getType().equals(Property.Type.RESOURCE))
            copyProps.put(entry.getKey(), ((ResourceProperty)entry.getValue()).copy(opPrefix));
         else
            copyProps.put(entry.getKey(), entry.getValue());
      }
      
      // Only the entries are copied; the values stay shared with the original.
      copy.requiredProperties.putAll(this.requiredProperties);
      copy.optionalProperties.putAll(this.optionalProperties);
      
      copy.catalogNameObjectMap.putAll(this.catalogNameObjectMap);
      copy.objectCatalogNameMap.putAll(this.objectCatalogNameMap);
      copy.objectParentMap.putAll(this.objectParentMap);
      
      // Must be set after construction, because no constructor accepts these two values.
      copy.isCopy = true;
      copy.opPrefix = opPrefix;
      
      return copy;
   }

   /**
    * Returns true only on descriptors produced by one of the copy methods.
    */
   @Override
   protected boolean isCopy() {
      return isCopy;
   }

   /**
    * Copies get a prefixed name so that several copies of one descriptor do not collide. For
    * example, opPrefix "a" and catalog name "item" give "a-item". An original returns its catalog
    * name unchanged.
    */
   @Override
   protected String getUniqueCatalogName() {
      return isCopy ? opPrefix + "-" + getCatalogName() : getCatalogName();
   }
}
