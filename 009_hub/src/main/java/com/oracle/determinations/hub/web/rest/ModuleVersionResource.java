/*
 * Represents one stored version of a module as a read-only REST resource, addressed under its
 * parent by the version number. Its static descriptor also defines what a POST body must hold: a
 * required definition object containing inputModel and rules, plus a required isDraft flag, and
 * ModuleVersionsResource validates new versions against it. GET reads each property straight off
 * the ModuleVersion model, parsing the stored JSON text back into an object and formatting the
 * creation time. The definition is hidden when a version carries no JSON text, and the resource
 * has no children.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.engine.DateTimeFormatter;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

public class ModuleVersionResource extends SingularResource {

  // ==================================================================================
  // PROPERTIES
  // ==================================================================================


  static final String PROP_VERSION = "version";

  /**
   * Name of the definition property, also read by ModuleVersionsResource when it builds a new
   * version from a POST body.
   */
  static final String PROP_DEFINITION = "definition";

  /**
   * Draft flag name, also read by ModuleVersionsResource when creating a version.
   */
  static final String PROP_IS_DRAFT = "isDraft";

  static final String PROP_CREATE_TIMESTAMP = "createTimestamp";

  /**
   * Read-only flag that ModuleVersionsResource sets at creation from whether compiling the
   * definition produced no errors.
   */
  static final String PROP_IS_DEPLOYABLE = "isDeployable";




  /**
   * Model object behind every property value; it is assigned once in the constructor.
   */
  private ModuleVersion version;


  /*************************************************************************************
   * Descriptor
   */
  static final SingularResourceDescriptor DESCRIPTOR = 
    new SingularResourceDescriptor(
        "version",
        "module-version",
        "A module",
        PROP_VERSION,
      EnumSet.of(Method.GET)
      );

  /**
   * Defines the POST shape of the definition object: inputModel and rules are both required, and
   * each gets a default property of type ANY for POST instead of fixed member names, so for
   * example a rules object may hold members keyed by document name.
   */
  static final void defineDefinition(ObjectProperty definitionProp) {

    ObjectProperty inputModelProp = 
        definitionProp.addObjectProperty("inputModel");
    definitionProp.setRequiredProperty(inputModelProp, Method.POST);
    inputModelProp.setDefaultProperty(
      new BasicProperty(
        "<property-name>", 
        Property.Type.ANY, 
        "The input model data definition"), Method.POST);

    ObjectProperty rulesProp = definitionProp.addObjectProperty("rules");
    definitionProp.setRequiredProperty(rulesProp, Method.POST);
    rulesProp.setDefaultProperty(
      new BasicProperty(
            "<document-name>", 
            Property.Type.ANY, 
            "The content of a rule document"), 
      Method.POST);

  }
  static {

    // Version number is read-only, so a POST cannot set it; ModuleVersionsResource reads it back
    // from the model after the service stores a new version.
    DESCRIPTOR.addBasicProperty(
        PROP_VERSION, 
        Property.Type.INTEGER, 
        "The automatically assigned version number",
        PropertyAttribute.ReadOnly);

    ObjectProperty definitionProp = 
      DESCRIPTOR.addObjectProperty(
          PROP_DEFINITION, 
          "The JSON definition of the module.");
    // Fills in the nested inputModel and rules requirements before the definition itself is marked
    // required for POST.
    defineDefinition(definitionProp);
    // required Property: definition, POST method
    DESCRIPTOR.setRequiredProperty(definitionProp, Method.POST);

    // isDraft carries no read-only attribute, so it is returned on GET and must also appear in
    // every POST body.
    Property isDraftProp = DESCRIPTOR.addBasicProperty(
      PROP_IS_DRAFT, 
      Property.Type.BOOLEAN, 
      "If true, the version is a draft and may be overwritten on the next save.");
    DESCRIPTOR.setRequiredProperty(isDraftProp, Method.POST);

    // Creation time and deployability are read-only, so clients never send them; both come from
    // the server side.
    DESCRIPTOR.addBasicProperty(
      PROP_CREATE_TIMESTAMP, 
      Property.Type.DATETIME, 
      "The date and time the version was created",
      PropertyAttribute.ReadOnly);

    DESCRIPTOR.addBasicProperty(
      PROP_IS_DEPLOYABLE, 
      Property.Type.BOOLEAN, 
      "If true, the definition can be compiled and called.",
      PropertyAttribute.ReadOnly);
  }

  private final ModuleService moduleService;


  // ==================================================================================
  // CONSTRUCTOR
  // ==================================================================================
  public ModuleVersionResource(ModuleVersion version, Resource parent) {
    // The version number as a decimal string is the identifier, matching the parse in
    // ModuleVersionsResource.getSubResourceInstance, so version 3 is reached as versions/3.
    super(Integer.toString(version.versionNumber), parent);
    this.version = version;
    moduleService = ServiceLocator.getInstance().getModuleService();
  }

  // ==================================================================================
  // IMPLEMENTATION
  // ==================================================================================
  @Override
  protected SingularResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }


  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {

    try {
      Object value = null;

      switch (property.getName()) {
      case PROP_VERSION:
        value = version.versionNumber;
        break;
      case PROP_DEFINITION:
        // The definition is kept as JSON text and parsed again on each read; text that fails to
        // parse is turned into a REST error by the catch below.
        value = new JSONObject(version.jsonDefinition);
        break;
      case PROP_IS_DRAFT:
        value = version.isDraft;
        break;
      case PROP_CREATE_TIMESTAMP:
        // Formats the creation time as an ISO date-time string in GMT.
        value = DateTimeFormatter.formatISOGMT(version.createdTimestamp);
        break;
      case PROP_IS_DEPLOYABLE:
        value = version.isDeployable;
        break;
      default:
        // Any property without a case here raises an internal-server error.
        throw new RESTInternalServerException("Property value logic for '" 
          + property.getName() + "' not defined.");
      }
      return value;
    }
    catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }



  @Override
  protected boolean hideProperty(Property property) {
    // Only the definition can be hidden, and only when the version has no stored JSON text; every
    // other property is always shown.
    if (property.getName().equals(PROP_DEFINITION) && version.jsonDefinition == null)
      return true;
    return false;
  }

  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    // Versions are leaves: no path below a single version resolves to a child.
    return null;
  }

}
