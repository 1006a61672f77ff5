/*
 * Describes a collection resource by pairing the collection's own metadata, held in
 * ResourceDescriptor, with a descriptor for each item. The constructors chain down to the
 * superclass, filling in empty override maps, the default response map and no custom action where
 * those are not given. Both copy methods build a new descriptor for an operation prefix and an
 * optional new URI. They copy the item descriptor and every resource-typed property with the same
 * prefix and reuse all other property objects. They then mark the result as a copy, so
 * getUniqueCatalogName prefixes its catalog name.
 */
package com.oracle.determinations.web.rest;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Descriptor of a collection of other resources. The collection wrapper is itself a resource, and the
 * descriptor of the collected items is available through {@link #getCollectionItemDescriptor()}.
 */
public final class CollectionResourceDescriptor
    extends ResourceDescriptor
{
  /**
   * Not final because the copy methods reassign it after the new descriptor has been constructed.
   */
  private SingularResourceDescriptor collectionItemDescriptor;
  /**
   * Set only by the copy methods; together with opPrefix it decides the unique catalog name.
   */
  private boolean isCopy = false;
  protected String opPrefix = null;

  /**
   * Creates a descriptor for a resource that represents a collection of other resources. The descriptor for
   * those contained resources is provided.
   * @param name the resource (collection) name
   * @param descriptiveName descriptive name, if different from the class name
   * @param description description of the collection resource
   * @param collectionItemDescriptor descriptor of the collected resources
   * @param methodsSupported the methods that this resource is allowed to support
   */
  public CollectionResourceDescriptor(String name, String descriptiveName, String description,
                                      SingularResourceDescriptor collectionItemDescriptor,
                                      Set<RESTRequest.Method> methodsSupported)
  {
    // Uses empty summary and description overrides and ResponseUtils.DEFAULT_RESPONSE_MAP for the
    // response codes.
    this(name, descriptiveName, description,
         Collections.<RESTRequest.Method, String>emptyMap(), Collections.<RESTRequest.Method, String>emptyMap(),
         collectionItemDescriptor, methodsSupported, ResponseUtils.DEFAULT_RESPONSE_MAP);
  }

  public CollectionResourceDescriptor(String name, String descriptiveName, String description,
                                      Map<RESTRequest.Method, String> summaryOverrides,
                                      Map<RESTRequest.Method, String> descriptionOverrides,
                                      SingularResourceDescriptor collectionItemDescriptor,
                                      Set<RESTRequest.Method> methodsSupported,
                                      Map<RESTRequest.Method, Map<String, String>> responseCodes)
  {
    // Defaults supportsCustomAction to false.
    this(name, descriptiveName, description, summaryOverrides, descriptionOverrides,
         collectionItemDescriptor, methodsSupported, responseCodes, false);
  }

  public CollectionResourceDescriptor(String name, String descriptiveName, String description,
                                      Map<RESTRequest.Method, String> summaryOverrides,
                                      Map<RESTRequest.Method, String> descriptionOverrides,
                                      SingularResourceDescriptor collectionItemDescriptor,
                                      Set<RESTRequest.Method> methodsSupported,
                                      Map<RESTRequest.Method, Map<String, String>> responseCodes,
                                      boolean supportsCustomAction)
  {
    // This form supplies no request-body overrides, so the superclass gets an empty map for them.
    super(name, descriptiveName, description, summaryOverrides, descriptionOverrides,
          Collections.<RESTRequest.Method, String>emptyMap(),
          methodsSupported, responseCodes, supportsCustomAction);
    this.collectionItemDescriptor = collectionItemDescriptor;
  }

  public CollectionResourceDescriptor(String name, String descriptiveName, String description,
                                      Map<RESTRequest.Method, String> summaryOverrides,
                                      Map<RESTRequest.Method, String> descriptionOverrides,
                                      Map<RESTRequest.Method, String> reqBodyOverrides,
                                      SingularResourceDescriptor collectionItemDescriptor,
                                      Set<RESTRequest.Method> methodsSupported,
                                      Map<RESTRequest.Method, Map<String, String>> responseCodes,
                                      boolean supportsCustomAction)
  {
    super(name, descriptiveName, description, summaryOverrides, descriptionOverrides,
          reqBodyOverrides, methodsSupported, responseCodes, supportsCustomAction);
    this.collectionItemDescriptor = collectionItemDescriptor;
  }

  /*
   * Specialization methods
   */
  public final SingularResourceDescriptor getCollectionItemDescriptor()
  {
    return this.collectionItemDescriptor;
  }

  @Override
  public ResourceDescriptor copy(String opPrefix, String newUri)
  {
    // A null newUri keeps this descriptor's uriName; the catalog name, description, overrides,
    // methods and response codes are passed through as they are.
    CollectionResourceDescriptor copy = new CollectionResourceDescriptor(newUri != null ? newUri : uriName,
                                                                         catalogName, resourceDescription,
                                                                         summaryOverrides, descriptionOverrides, reqBodyOverrides,
                                                                         collectionItemDescriptor.copy(opPrefix, null),
                                                                         methodsSupported,
                                                                         responseCodes,
                                                                         supportsCustomAction());
    // The copy's property map is filled by hand. Resource-typed entries get a new ResourceProperty
    // around a prefixed copy of their sub-descriptor, so nested resources carry the same operation
    // prefix. All other Property objects are shared by reference between the original and the
    // copy.
    Map<String, Property> copyProps = copy.getPropertyMap();
    for (Map.Entry<String, Property> entry : properties.entrySet())
    {
      // The cast assumes every property of type RESOURCE is a ResourceProperty; any other class
      // with that type would throw ClassCastException here.
      if (entry.getValue().getType().equals(Property.Type.RESOURCE))
      {
        copyProps.put(entry.getKey(), new ResourceProperty(entry.getKey(),
                                                           ((ResourceProperty)entry.getValue()).getSubResourceDescriptor().copy(opPrefix, null)));
      }
      else
      {
        copyProps.put(entry.getKey(), entry.getValue());
      }
    }
    // These lookup maps are copied entry by entry with putAll, so the copy holds the same keys and
    // values as the source maps.
    copy.requiredProperties.putAll(requiredProperties);
    copy.optionalProperties.putAll(optionalProperties);
    copy.catalogNameObjectMap.putAll(catalogNameObjectMap);
    copy.objectCatalogNameMap.putAll(objectCatalogNameMap);
    copy.objectParentMap.putAll(objectParentMap);

    copy.collectionItemDescriptor = collectionItemDescriptor.copy(opPrefix, null);
    copy.isCopy = true;
    copy.opPrefix = opPrefix;
    return copy;
  }

  @Override
  public ResourceDescriptor copy(String opPrefix, String newUri,
                                 Map<RESTRequest.Method, String> summaryOverrides,
                                 Map<RESTRequest.Method, String> descriptionOverrides)
  {
    // A null override map falls back to this descriptor's own map, while a non-null one replaces
    // it whole. The rest of the copy is built the same way as in the two-argument copy.
    CollectionResourceDescriptor copy = new CollectionResourceDescriptor(newUri != null ? newUri : uriName,
                                                                         catalogName, resourceDescription,
                                                                         summaryOverrides == null ? this.summaryOverrides : summaryOverrides,
                                                                         descriptionOverrides == null ? this.descriptionOverrides : descriptionOverrides,
                                                                         reqBodyOverrides,
                                                                         collectionItemDescriptor.copy(opPrefix, null),
                                                                         methodsSupported,
                                                                         responseCodes,
                                                                         supportsCustomAction());
    Map<String, Property> copyProps = copy.getPropertyMap();
    for (Map.Entry<String, Property> entry : properties.entrySet())
    {
      if (entry.getValue().getType().equals(Property.Type.RESOURCE))
      {
        copyProps.put(entry.getKey(), new ResourceProperty(entry.getKey(),
                                                           ((ResourceProperty)entry.getValue()).getSubResourceDescriptor().copy(opPrefix, null)));
      }
      else
      {
        copyProps.put(entry.getKey(), entry.getValue());
      }
    }
    copy.requiredProperties.putAll(requiredProperties);
    copy.optionalProperties.putAll(optionalProperties);
    copy.catalogNameObjectMap.putAll(catalogNameObjectMap);
    copy.objectCatalogNameMap.putAll(objectCatalogNameMap);
    copy.objectParentMap.putAll(objectParentMap);

    copy.collectionItemDescriptor = collectionItemDescriptor.copy(opPrefix, null);
    copy.isCopy = true;
    copy.opPrefix = opPrefix;
    return copy;
  }

  @Override
  protected boolean isCopy()
  {
    return this.isCopy;
  }

  @Override
  protected String getUniqueCatalogName()
  {
    // A copy with opPrefix "get" and catalog name "Cases" returns "get-Cases", while the source
    // descriptor returns "Cases". A null prefix on a copy is concatenated as the text "null".
    return this.isCopy ? opPrefix + "-" + this.getCatalogName() : this.getCatalogName();
  }
}
