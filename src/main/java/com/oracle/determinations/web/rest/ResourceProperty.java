/*
 * Describes a property whose value is a whole sub resource descriptor and writes its JSON
 * metadata. The shorter constructors delegate to the four-argument one, filling in a null
 * description and the Optional attribute. writeJsonMetadata writes the shared base metadata first,
 * then either a schema reference or a links array. copy rebuilds the property around a prefixed
 * copy of the sub resource.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.util.WebUtil;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ResourceProperty represents a REST descriptor property that refers to a sub resource descriptor.
 */
public class ResourceProperty extends Property {

  private static final Logger LOG = LogManager.getLogger(ResourceProperty.class);

  private final ResourceDescriptor subResourceDescriptor;

  public ResourceProperty(String subResourceName, ResourceDescriptor subResourceDescriptor) {
    this(subResourceName, null, PropertyAttribute.Optional, subResourceDescriptor);
  }

  public ResourceProperty(String subResourceName, PropertyAttribute attribute, ResourceDescriptor subResourceDescriptor) {
    this(subResourceName, null, attribute, subResourceDescriptor);
  }

  public ResourceProperty(String subResourceName, String description, ResourceDescriptor subResourceDescriptor) {
    this(subResourceName, description, PropertyAttribute.Optional, subResourceDescriptor);
  }

  public ResourceProperty(String subResourceName, String description, PropertyAttribute attribute, ResourceDescriptor subResourceDescriptor) {
    super(subResourceName, Type.RESOURCE, description, attribute);
    // A null descriptor is logged and turned into a RESTInternalServerException here, before the
    // field is assigned.
    if (subResourceDescriptor == null) {
      String error = "Cannot set 'subResourceDescriptor' attribute of class type '" + getClass().getSimpleName()
          + "' to null";
      LOG.error(error);
      throw new RESTInternalServerException(error);
    }
    this.subResourceDescriptor = Objects.requireNonNull(subResourceDescriptor);
  }

  /**
   * Get the sub resource descriptor of this property.
   */
  public final ResourceDescriptor getSubResourceDescriptor() {
    return subResourceDescriptor;
  }

  /**
   * Write the JSON metadata of this property to the JSON Writer.
   *
   * @param request   The current request.
   * @param forSwagger If the metadata will be consumed by the swagger generator.
   */
  @Override
  protected void writeJsonMetadata(RESTRequest request, boolean forSwagger) {
    // Write base metadata
    JSONWriter writer = request.getJSONWriter();
    writeBasicJsonMetadata(writer, forSwagger);
    ResourceDescriptor descriptor = getSubResourceDescriptor();

    // Swagger output points to a shared definition keyed by the camel-cased catalog name of the
    // sub resource, instead of writing links.
    if (forSwagger)
      writer.key("$ref").value("#/definitions/" + WebUtil.camelCaseString(descriptor.getCatalogName()));
    else {
      // Write original descriptor links
      writer.key("links").array();

      // The canonical link uses the catalog URL that the request builds for the sub resource.
      writer.object();
      writer.key("rel").value("canonical");
      writer.key("href").value(request.getCatalogHREF(descriptor));
      writer.endObject();

      // The describes link uses the request's template URL for the same descriptor.
      writer.object();
      writer.key("rel").value("describes");
      writer.key("href").value(request.getTemplateHREF(descriptor));
      writer.endObject();

      writer.endArray();
    }
  }

  protected ResourceProperty copy(String opPrefix) {
    // Name, description and attribute are kept as they are. Only the sub resource is copied, with
    // the operation prefix and a null catalog prefix.
    return new ResourceProperty(getName(), getDescription(), getPropertyAttribute(), getSubResourceDescriptor().copy(opPrefix, null));
  }
}
