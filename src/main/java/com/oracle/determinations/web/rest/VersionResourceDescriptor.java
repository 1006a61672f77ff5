package com.oracle.determinations.web.rest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The version defines the root resource for all resources in this API release.
 * It indexes the hierarchy of sub-resource descriptors added to it and tracks which of them are hidden.
 */
public final class VersionResourceDescriptor extends SingularResourceDescriptor {
    private static final String DEFAULT_DESCRIPTION = "A container for all the resources in this API release.";

    private static final String DEFAULT_METHOD_SUMMARY = "Top-level entry point";

    private static final String DEFAULT_METHOD_DESCRIPTION = "This operation will provide links for the resources in this API release.";

    /**
     * These GET-only maps are shared by every instance built without overrides.
     */
    private static final EnumMap<RESTRequest.Method,String> DEFAULT_METHOD_SUMMARIES =
            createDefaultMethodDescriptions(DEFAULT_METHOD_SUMMARY);

    private static final EnumMap<RESTRequest.Method,String> DEFAULT_METHOD_DESCRIPTIONS =
            createDefaultMethodDescriptions(DEFAULT_METHOD_DESCRIPTION);

    /**
     * Only GET is described, which matches the single method the constructors allow.
     */
    private static EnumMap<RESTRequest.Method,String> createDefaultMethodDescriptions(String description) {
        EnumMap<RESTRequest.Method, String> map = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        map.put(RESTRequest.Method.GET, description);
        return map;
    }

    /**
     * A null override returns the shared default map. Otherwise a fresh map holding only GET is
     * built, so an override never alters the defaults.
     */
    private static EnumMap<RESTRequest.Method,String> summaryOrDefault(String summaryOverride) {
        if (summaryOverride == null)
            return DEFAULT_METHOD_SUMMARIES;

        EnumMap<RESTRequest.Method, String> overrides = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        overrides.put(RESTRequest.Method.GET, summaryOverride);
        return overrides;
    }

    /**
     * Same rule as summaryOrDefault: a null override keeps the shared default description map.
     */
    private static EnumMap<RESTRequest.Method,String> descriptionOrDefault(String descriptionOverride) {
        if (descriptionOverride == null)
            return DEFAULT_METHOD_DESCRIPTIONS;

        EnumMap<RESTRequest.Method, String> overrides = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        overrides.put(RESTRequest.Method.GET, descriptionOverride);
        return overrides;
    }

    private final HashSet<ResourceDescriptor> m_HiddenResources = new HashSet<ResourceDescriptor>();

    /**
     * Maps each indexed descriptor to its parent descriptor
     */
    private final LinkedHashMap<ResourceDescriptor,ResourceDescriptor> m_DescriptorParentIndex = new LinkedHashMap<ResourceDescriptor,ResourceDescriptor>();

    /**
     * The version string is passed for both leading base-class arguments, and GET is the only
     * allowed method.
     */
    public VersionResourceDescriptor(String version) {
        super(version, version, DEFAULT_DESCRIPTION, DEFAULT_METHOD_SUMMARIES,
                        DEFAULT_METHOD_DESCRIPTIONS, null, EnumSet.of(RESTRequest.Method.GET),
                        ResponseUtils.DEFAULT_RESPONSE_MAP);
    }

    public VersionResourceDescriptor(String version, String description) {
        super(version, version, description == null ? DEFAULT_DESCRIPTION : description,
                DEFAULT_METHOD_SUMMARIES, DEFAULT_METHOD_DESCRIPTIONS, null, EnumSet.of(RESTRequest.Method.GET),
                ResponseUtils.DEFAULT_RESPONSE_MAP);
    }

    /**
     * Each null argument falls back to its own default independently. For example, a null
     * methodSummary with a given methodDescription keeps the default summary text.
     */
    public VersionResourceDescriptor(String version, String description, String methodSummary, String methodDescription) {
        super(version, version, description == null ? DEFAULT_DESCRIPTION : description,
                summaryOrDefault(methodSummary), descriptionOrDefault(methodDescription),
                null, EnumSet.of(RESTRequest.Method.GET), ResponseUtils.DEFAULT_RESPONSE_MAP);
    }


    /**
     * This goes straight to the base class, so the schema descriptor is neither indexed for parent
     * lookup nor checked for hidden attributes.
     */
    protected void addSchemaResource(String name, ResourceDescriptor schemaResourceDescriptor) {
        super.addResourceProperty(name,schemaResourceDescriptor);
    }

    /**
     * The method adds the provided property name and resource descriptor to the version set of properties
     * using the base class implementation.
     * It also associates these properties with its parent descriptor, the version root resource.
     * @param name The name of the property to add
     * @param subResourceDescriptor The sub-resource descriptor to add
     * @return ResourceProperty
     */
    @Override
    public ResourceProperty addResourceProperty(String name, ResourceDescriptor subResourceDescriptor) {

        // Indexing the subtree with this version as its parent lets getParentDescriptor and
        // getResourceDescriptor find every nested descriptor.
        indexDescriptorHierarchy(subResourceDescriptor,this);
        return super.addResourceProperty(name,  subResourceDescriptor);
    }


    /**
     * The method adds the provided property name and resource descriptor to the version set of properties
     * using the base class implementation.
     * It also associates these properties with its parent descriptor, the version root resource.
     * Hidden attributes hide the descriptor and all of its children.
     * @param name The name of the property to add
     * @param subResourceDescriptor The sub-resource descriptor to add
     * @param attribute That defines the type or membership of the property
     * @return ResourceProperty
     */
    @Override
    public ResourceProperty addResourceProperty(String name, ResourceDescriptor subResourceDescriptor, Property.PropertyAttribute attribute) {

        // The whole subtree is marked hidden before it is indexed. Hidden descriptors are still
        // indexed, so parent and catalog-name lookups still find them.
        if (attribute == Property.PropertyAttribute.HiddenOptional || attribute == Property.PropertyAttribute.HiddenReadOnly)  {
            hideDescriptorAndChildren(subResourceDescriptor);
        }

        indexDescriptorHierarchy(subResourceDescriptor,this);

        return super.addResourceProperty(name,  subResourceDescriptor, attribute);
    }

    /**
     * The method adds the provided property name and resource descriptor to the version set of properties
     * using the base class implementation.  It also associates these properties with its parent descriptor, the version root resource.
     * Finally, it marks the specified resource descriptor and its children as 'hidden'.
     *
     * @param name The name of the property to add
     * @param subResourceDescriptor The sub-resource descriptor to add
     * @return ResourceProperty
     */
    public ResourceProperty addHiddenResourceProperty(String name, ResourceDescriptor subResourceDescriptor) {
        return addResourceProperty(name,subResourceDescriptor,Property.PropertyAttribute.HiddenOptional);
    }

    /**
     * The method hides the specified descriptor and all of the descriptors accessible from it along the property trail.
     *
     * @param parentDescriptor The mandatory parent descriptor whose children are to be hidden  (set maintained in the version root)
     */
    private void hideDescriptorAndChildren(ResourceDescriptor parentDescriptor) {

        /* Add this resource */
        m_HiddenResources.add(parentDescriptor);

        // Any descriptor that is not singular is treated as a collection, and any other type fails
        // the cast. The recursion assumes the descriptor graph has no cycles.
        if (parentDescriptor instanceof SingularResourceDescriptor) {
            /* Add the descriptor in the property for a singular resource */
            for (Property prop : parentDescriptor.getProperties()) {
                if (prop.getType() == Property.Type.RESOURCE)
                    hideDescriptorAndChildren(((ResourceProperty) prop).getSubResourceDescriptor());
            }
        } else {
            /* Add the descriptor for the item of a collection */
            hideDescriptorAndChildren(((CollectionResourceDescriptor) parentDescriptor).getCollectionItemDescriptor());
        }
    }


    protected ResourceDescriptor getParentDescriptor(ResourceDescriptor childDescriptor) {
        return m_DescriptorParentIndex.get(childDescriptor);
    }
    /**
     * This method walks the hierarchy of sub-resources off of this resource descriptor across any properties
     * and indexes the descriptors so that children can identify parents.
     *
     * @param parent The parent descriptor whose relationships get indexed
     * @param child the child descriptor hierarchical to parent
     */
    private void indexDescriptorHierarchy(ResourceDescriptor child,ResourceDescriptor parent) {
        // Reaching a descriptor again replaces its recorded parent, while LinkedHashMap keeps its
        // first position in iteration order.
        m_DescriptorParentIndex.put(child,parent);

        if (child instanceof SingularResourceDescriptor) {
            /* Add the descriptor in the property for a singular resource */
            for (Property prop : child.getProperties()) {
                if (prop.getType() == Property.Type.RESOURCE) {

                     /* A hidden property hides its sub-resource when the parent is not already hidden */
                    if (prop.isHidden() && !isHiddenResource(parent))
                        hideDescriptorAndChildren(((ResourceProperty) prop).getSubResourceDescriptor());

                    indexDescriptorHierarchy(((ResourceProperty) prop).getSubResourceDescriptor(),child);
                }
            }
        } else {
            /* Add the descriptor for the item of a collection */
            indexDescriptorHierarchy(((CollectionResourceDescriptor) child).getCollectionItemDescriptor(),child);
        }
    }


    /**
     * This is a linear scan in indexing order. The first descriptor with a matching catalog name
     * wins, and null is returned when none matches.
     */
    protected ResourceDescriptor getResourceDescriptor(String catalogName) {
        for (ResourceDescriptor desc : m_DescriptorParentIndex.keySet()) {
            if (desc.getCatalogName().equals(catalogName))
                return desc;
        }
        return null;
    }
    protected List<ResourceDescriptor> getVisibleDescriptors() {
        // A new list in indexing order is built on every call.
        List<ResourceDescriptor> visibleDescriptors = new ArrayList<ResourceDescriptor>(m_DescriptorParentIndex.size());

        for (ResourceDescriptor desc : m_DescriptorParentIndex.keySet()) {
            if (!isHiddenResource(desc))
                visibleDescriptors.add(desc);
        }

        return visibleDescriptors;
    }

    protected boolean isHiddenResource(ResourceDescriptor desc) {
       return m_HiddenResources.contains(desc);
    }
    /**
     * A descriptor must be both indexed and not hidden, so a null or never-indexed descriptor
     * counts as not visible.
     */
    protected boolean isVisibleResource(ResourceDescriptor desc) {

        return desc != null && !isHiddenResource(desc) && m_DescriptorParentIndex.containsKey(desc);
    }

    /**
     * The clone uses the one-argument constructor, so it carries the default description and
     * method texts, not this instance's overrides.
     */
    protected VersionResourceDescriptor getDescriptorForSchemas(VersionResource.MetadataCatalog catalog,SwaggerResource swaggerCatalog) {
        VersionResourceDescriptor schemaClone = new VersionResourceDescriptor(this.getUriName());
        // Copied entries and the schema resources are not indexed, so the clone starts with an
        // empty parent index and hidden set.
        schemaClone.getPropertyMap().putAll(this.getPropertyMap());
        schemaClone.addSchemaResource("metadata-catalog",catalog.getResourceDescriptor());
        schemaClone.addSchemaResource("swagger.json",swaggerCatalog.getResourceDescriptor());
        return schemaClone;
    }
}
