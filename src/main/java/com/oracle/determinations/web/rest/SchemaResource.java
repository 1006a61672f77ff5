/*
 * Base for resources that only emit schema metadata and expose no sub-resources or property
 * values. Its static helper writes JSON schema definitions for a descriptor. In forSwagger mode it
 * writes a definition for the descriptor itself, followed by one per object property. Otherwise it
 * writes only the object-property definitions, taken from the item descriptor when given a
 * collection.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.util.WebUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class SchemaResource extends Resource {

   protected SchemaResource(String uriName, Resource parent) {
      super(uriName, parent);
   }

   /**
    * Writes key/value pairs straight into writer, so the caller must already have an object open
    * there. Each definition is keyed by the camel-cased catalog name of its descriptor or object
    * property.
    */
   protected static void writeResourceDefinitions(RESTRequest request, JSONWriter writer, ResourceDescriptor desc, boolean forSwagger) {
      if (forSwagger) {
         writer.key(WebUtil.camelCaseString(desc.getCatalogName())).object();
            Set<String> requiredProperties = new HashSet<String>();
            
            writer.key("type").value("object");
            
            // A collection is described as an object whose items field is an array referencing the
            // item type's definition by its camel-cased catalog name under #/definitions/.
            if (desc instanceof CollectionResourceDescriptor) {
               writer.key("properties").object();
                  writer.key("items").object();
                     writer.key("type").value("array");
                     writer.key("items").object();
                        String itemsCatalogName = ((CollectionResourceDescriptor)desc).getCollectionItemDescriptor().getCatalogName();
                        writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(itemsCatalogName));
                     writer.endObject();
                  writer.endObject();
               writer.endObject();
            }
            
            if (!desc.getProperties().isEmpty()) {
               writer.key("properties").object();
               
               // Hidden properties are left out entirely and so never appear in the required list.
               // A visible, required property is recorded while its metadata is written.
               for (final Property prop : desc.getProperties()) {
                  if (prop.isHidden())
                     continue;
                  writer.key(prop.getName()).object();
                     prop.writeJsonMetadata(request, forSwagger);
                  
                     if (prop.isRequired())
                        requiredProperties.add(prop.getName());
                  writer.endObject();
               }
               
               writer.endObject();
            }
            
            // The required names follow HashSet iteration order, not the order the properties were
            // declared in.
            if (!requiredProperties.isEmpty()) {
               writer.key("required").array();
               for (final String prop : requiredProperties) {
                  writer.value(prop);
               }
               writer.endArray();
            }
         writer.endObject();
      }
      
      final ResourceDescriptor relevantDescriptor;
      
      // Outside forSwagger mode a collection is swapped for its item descriptor, so the object
      // properties defined are those of each item.
      if (forSwagger)
         relevantDescriptor = desc;
      else if (desc instanceof CollectionResourceDescriptor)
         relevantDescriptor = ((CollectionResourceDescriptor)desc).getCollectionItemDescriptor();
      else
         relevantDescriptor = desc;
      
      // Each object property gets its own definition, built the same way from its sub-properties
      // and with the same hidden and required rules.
      for (ObjectProperty obj : relevantDescriptor.getObjectProperties()) {
         writer.key(WebUtil.camelCaseString(obj.getCatalogName())).object();
            Set<String> requiredProperties = new HashSet<String>();
            
            writer.key("type").value("object");
            
            final Collection<Property> subProperties = obj.getSubProperties();
            
            if (!subProperties.isEmpty()) {
               writer.key("properties").object();
               
               for (final Property prop : subProperties) {
                  if (prop.isHidden())
                     continue;
                  writer.key(prop.getName()).object();
                     prop.writeJsonMetadata(request, forSwagger);
                  
                     if (prop.isRequired())
                        requiredProperties.add(prop.getName());
                  writer.endObject();
               }
               
               writer.endObject();
            }
            
            if (!requiredProperties.isEmpty()) {
               writer.key("required").array();
               for (final String prop : requiredProperties) {
                  writer.value(prop);
               }
               writer.endArray();
            }
         writer.endObject();
      }
   }
   
   /**
    * These final overrides do nothing: dispatch does nothing, lookups return null and no property
    * is hidden, because schema resources have nothing below them.
    */
   @Override
   protected final void dispatchSubResource(String subResourceName, RESTRequest request) {
      // doesn't have sub-resources
   }

   @Override
   protected final Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
      // doesn't have sub-resources
      return null;
   }

   @Override
   protected final Object getPropertyValue(Property property, RESTRequest request) {
      // doesn't have property values
      return null;
   }

   @Override
   protected final boolean hideProperty(Property property) {
      return false;
   }
}
