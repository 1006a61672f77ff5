/*
 * Represents one API version under the root, named by its version string. It owns a metadata
 * catalog and a swagger.json resource built from that catalog. It serves both under reserved names
 * ahead of the root resources a subclass supplies. Descriptor, visibility and parent lookups are
 * delegated to the subclass's version descriptor, and GET lists only child resources that are
 * visible.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public abstract class VersionResource extends SingularResource {
   
   public static final String METADATA_CATALOG = "metadata-catalog";
   public static final String SWAGGER_CATALOG = "swagger.json";
   
   private final MetadataCatalog catalog;
   private final SwaggerResource swaggerCatalog;
   
   /**
    * The catalog is created first because the swagger resource is built from it; the version
    * string is both the URI and the canonical name.
    */
   public VersionResource(String version, Resource rootResource, String versionDescription) {
      super(version, version, rootResource);
      catalog = new MetadataCatalog(METADATA_CATALOG, this);
      swaggerCatalog = new SwaggerResource(SWAGGER_CATALOG, this, catalog, versionDescription);
   }

   protected abstract VersionResourceDescriptor getVersionResourceDescriptor();

   @Override
   protected final VersionResourceDescriptor getResourceDescriptor() {
      // Recomputed on each call by handing the version descriptor both schema resources.
      return getVersionResourceDescriptor().getDescriptorForSchemas(catalog, swaggerCatalog);
   }
   
   /**
    * Reserved names are checked first, so a root resource called metadata-catalog or swagger.json
    * is never reached through this lookup.
    */
   @Override
   protected final Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
      if (subResourceName.equals(METADATA_CATALOG))
         return catalog;
      else if (subResourceName.equals(SWAGGER_CATALOG))
         return swaggerCatalog;
      else
         return getRootResourceInstance(subResourceName, request);
   }
   
   protected abstract Resource getRootResourceInstance(String subResourceName, RESTRequest request);
   
   public MetadataCatalog getCatalog() {
      return catalog;
   }
   
   protected final ResourceDescriptor getParentDescriptor(final ResourceDescriptor childDescriptor) {
      return this.getVersionResourceDescriptor().getParentDescriptor(childDescriptor);
   }
   
   @Override
   protected final Object getPropertyValue(Property property, RESTRequest request) {
      return null;
   }
   
   @Override
   protected final boolean hideProperty(Property property) {
      return false;
   }
   
   public boolean isVisibleResource(final ResourceDescriptor desc) {
      return getVersionResourceDescriptor().isVisibleResource(desc);
   }
   
   public Collection<ResourceDescriptor> getVisibleDescriptors() {
      return getVersionResourceDescriptor().getVisibleDescriptors();
   }
   
   /**
    * Value properties are always kept. A RESOURCE property is dropped when
    * request.getVersionResource(), rather than this, reports its sub-resource descriptor as not
    * visible.
    */
   @Override
   protected void dispatchGet(RESTRequest request) {
      final List<Property> visibleProperties = new ArrayList<Property>(getProperties().size());
      
      for (final Property prop : getProperties()) {
         if (prop.getType() == Property.Type.RESOURCE) {
            if (!request.getVersionResource().isVisibleResource(((ResourceProperty)prop).getSubResourceDescriptor()))
               continue;
         }
         
         visibleProperties.add(prop);
      }
      super.writeGetResponse(request, visibleProperties);
   }
   
   /**
    * The version is the URI name given to the constructor.
    */
   protected String getVersion() {
      return getUriName();
   }
   
   protected abstract OAuthRequestHandler getOAuthRequestHandler();
   
   /**
    * Collection of metadata entries, one per descriptor, whose descriptor allows only GET.
    */
   protected class MetadataCatalog extends CollectionResource {

      private final CollectionResourceDescriptor catalogDescriptor = 
         new CollectionResourceDescriptor(METADATA_CATALOG, METADATA_CATALOG, null, null, EnumSet.of(RESTRequest.Method.GET));

      @Override
      protected CollectionResourceDescriptor getResourceDescriptor() {
         return catalogDescriptor;
      }
      
      public MetadataCatalog(String instanceName, Resource parent) {
         super(instanceName, parent);
      }

      /**
       * Builds fresh MetadataResource objects for every visible descriptor on each call; e.g.
       * three visible descriptors give a list of three.
       */
      @Override
      public final ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
         ArrayList<Resource> instances = new ArrayList<Resource>();
         
         for (final ResourceDescriptor item : getVersionResourceDescriptor().getVisibleDescriptors()) {
            instances.add(new MetadataResource(this, item));
         }
         
         return instances;
      }

      /**
       * Looks the name up as a catalog name in the version descriptor and wraps any match in a new
       * MetadataResource; no match gives null.
       */
      @Override
      protected final Resource getSubResourceInstance(String catalogName, RESTRequest request) {
         ResourceDescriptor desc = getVersionResourceDescriptor().getResourceDescriptor(catalogName);
         
         if (desc != null)
            return new MetadataResource(this, desc);
         
         return null;
      }

      /**
       * A null lookup becomes a 404 here; otherwise the entry handles the rest of the request.
       */
      @Override
      protected final void dispatchSubResource(String subResourceName, RESTRequest request) {
         final Resource resource = getSubResourceInstance(subResourceName, request);
         
         if (resource == null)
            throw new RESTNotFoundException(request.localize(new LocalizableMessage("A catalog item by that name could not be found.")));
         
         resource.dispatch(request);
      }

      @Override
      protected final Object getPropertyValue(Property property, RESTRequest request) {
         return null;
      }

      @Override
      protected final boolean hideProperty(Property property) {
         return false;
      }
   }
}
