/*
 * Serves a JSON metadata document for one resource descriptor inside a metadata catalog. When the
 * request targets this resource, dispatchGet writes a schema that extends the singular or
 * collection base schema. That schema lists visible properties and required names, nests an item
 * schema for collections and ends with definitions. Otherwise it writes only the catalog name. In
 * both cases writeJsonLinks adds the links array before the outer object is closed.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class MetadataResource
    extends SchemaResource
{
  static final String MEDIA_TYPE = "mediaType";
  static final String APPLICATION_JSON = "application/json";

  static final String REF = "$ref";
  static final String SCHEMA = "$schema";
  static final String SCHEMA_META = "rest-schemas/meta#";
  static final String SCHEMA_LINK = "rest-schemas/link#";
  static final String SCHEMA_SINGULAR = "rest-schemas/singular#";
  static final String SCHEMA_COLLECTION = "rest-schemas/collection#";

  final ResourceDescriptor classDescriptor;
  final boolean isCollection;

  public MetadataResource(VersionResource.MetadataCatalog catalog, ResourceDescriptor classDescriptor)
  {
    super(classDescriptor.getCatalogName(), catalog);
    this.classDescriptor = Objects.requireNonNull(classDescriptor);
    // Fixed at construction; it selects the collection base schema and whether an items block is
    // written.
    isCollection = classDescriptor instanceof CollectionResourceDescriptor;
  }

  /*
   * SchemaResource methods
   */
  @Override
  protected final ResourceDescriptor getResourceDescriptor()
  {
    return classDescriptor;
  }

  @Override
  protected final void dispatchGet(RESTRequest request)
  {
    // An inaccessible descriptor writes nothing at all, not even an empty object.
    if (!classDescriptor.isAccessible())
      return;

    request.setCacheControl(RESTRequest.CacheControl.PRIVATE);

    JSONWriter writer = request.getJSONWriter();
    writer.
      object();
    // When this resource is not the request target only its name is written, with no schema.
    if (!isTarget(request))
    {
      writer.
        key("name").
        value(classDescriptor.getCatalogName());
    }
    else
    {
      writer.
        key(SCHEMA).value(SCHEMA_META).
        key("extends").object().key(REF).value(isCollection ? SCHEMA_COLLECTION : SCHEMA_SINGULAR).endObject().
        key("properties").object();
      // A HashSet is used, so the "required" array is not guaranteed to follow property order.
      Set<String> requiredClassProperties = new HashSet<>();
      for (Property prop : classDescriptor.getProperties())
      {
        // Hidden properties are left out of both the properties object and the required list.
        if (prop.isHidden())
          continue;

        writer.
          key(prop.getName()).
          object();
        // The property writes its metadata into the object opened just above, so this call must
        // stay between object() and endObject().
        prop.writeJsonMetadata(request);
        if (prop.isRequired())
          requiredClassProperties.add(prop.getName());
        writer.endObject();
      }
      if (isCollection)
      {
        ResourceDescriptor collectionDesc = ((CollectionResourceDescriptor)classDescriptor).
          getCollectionItemDescriptor();
        writer.
          key("items").
          object().
          key("title").value(collectionDesc.getUriName());
        Set<String> requiredCollProperties = new HashSet<>();
        writer.
          key("properties").
          object();
        for (Property prop : collectionDesc.getProperties())
        {
          if (prop.isHidden())
            continue;

          writer.
            key(prop.getName()).
            object();
          prop.writeJsonMetadata(request);
          if (prop.isRequired())
            requiredCollProperties.add(prop.getName());
          writer.endObject();
        }
        // The item schema gets a links entry only when the item descriptor is accessible, while
        // the collection's own properties always get one.
        if (collectionDesc.isAccessible())
        {
          writer.
            key("links").
            object().
            key("type").value("array").
            key("items").
            object().
            key(REF).value(SCHEMA_LINK).
            endObject().
            endObject();
        }
        // Closes the item "properties" object, so the item's required list is written beside it
        // inside "items", and the next endObject closes "items".
        writer.endObject();
        if (!requiredCollProperties.isEmpty())
        {
          writer.
            key("required").
            array();
          for (String prop : requiredCollProperties)
          {
            writer.value(prop);
          }
          writer.endArray();
        }
        writer.endObject();
      }
      // This links entry belongs to the outer properties object, which the following endObject
      // closes before the top-level required list.
      writer.
        key("links").
        object().
        key("type").value("array").
        key("items").object().
        key(REF).value(SCHEMA_LINK).
        endObject().
        endObject();
      writer.endObject();

      if (!requiredClassProperties.isEmpty())
      {
        writer.
          key("required").
          array();
        for (String prop : requiredClassProperties)
        {
          writer.value(prop);
        }
        writer.endArray();
      }
      writer.
        key("definitions").
        object();
      writeResourceDefinitions(request, writer, classDescriptor, false);
      writer.endObject();
    }
    writeJsonLinks(request);
    writer.endObject();
  }

  @Override
  protected final void writeJsonLinks(RESTRequest request)
  {
    JSONWriter writer = request.getJSONWriter();

    writer.key("links");
    writer.array();
    // The self link is written only when the current URL differs from the canonical one; if both
    // are the same, only the canonical link appears.
    String canonicalUrl = request.getHREF(this, true);
    String selfUrl = request.getHREF(this, false);
    if (!selfUrl.equals(canonicalUrl))
    {
      writer.object();
      writer.key("rel").value("self");
      writer.key("href").value(selfUrl);
      writer.key(MEDIA_TYPE).value(APPLICATION_JSON);
      writer.endObject();
    }
    writer.object();
    writer.key("rel").value("canonical");
    writer.key("href").value(canonicalUrl);
    writer.key(MEDIA_TYPE).value(APPLICATION_JSON);
    writer.endObject();

    writer.object();
    writer.key("rel").value("describes");
    // The describes link points to the template href of the described descriptor, not to this
    // metadata resource.
    writer.key("href").value(request.getTemplateHREF(classDescriptor));
    writer.endObject();

    // A parent link to the catalog is added only when this resource is the request target.
    if (isTarget(request))
    {
      writer.object();
      writer.key("rel").value("parent");
      writer.key("href").value(request.getHREF(getParent(), true));
      writer.endObject();
    }
    writer.endArray();
  }
}
