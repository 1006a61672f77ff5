/*
 * Exposes a single module as a REST resource that answers GET, PATCH and DELETE, addressed under
 * its parent by the module name. The static descriptor declares a name property and a read-only
 * nested versions collection, and getSubResourceInstance resolves that nested path to a
 * ModuleVersionsResource built from the same Module. A PATCH builds a partial Module holding the
 * id and any new name, passes it to the module service, reloads the module and replies through
 * dispatchGet, so the response shows stored state. Each handler converts failures into the
 * request's REST exception.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.Optional;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.RESTRequest.ResponseCode;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

public class ModuleResource extends SingularResource {

  // ==================================================================================
  // PROPERTIES
  // ==================================================================================

  static final String PROP_NAME = "name";

  static final String PROP_ACTIVE_VERSION = "activeVersion";

  /**
   * The module behind every property value and every service call; it is not final because a
   * successful PATCH replaces it with the copy reloaded from the service.
   */
  private Module module;


  private final ModuleService moduleService;


  /*************************************************************************************
   * Descriptor
   */
  static final SingularResourceDescriptor DESCRIPTOR = 
    new SingularResourceDescriptor(
      "module",
      "module",
      "A module",
      null,
      null,
      PROP_NAME,
      EnumSet.of(
        Method.GET, 
        Method.PATCH, 
        Method.DELETE
      ),
      null
    );

  static {

    // POST is not in this resource's own method set, but ModulesResource validates new module
    // objects against this descriptor, which is where the POST requirement on name takes effect.
    Property nameProp = 
      DESCRIPTOR.addBasicProperty(
        PROP_NAME, 
        Property.Type.STRING, 
        "The name of the module.",
        PropertyAttribute.Optional);

    // required Property: name, POST method
    // optional Property: name, PATCH method only
    DESCRIPTOR.setRequiredProperty(nameProp, Method.POST);
    DESCRIPTOR.setOptionalProperty(nameProp, Method.PATCH);

    // Declares the nested versions collection using ModuleVersionsResource's descriptor; requests
    // that go below this module into versions are resolved by getSubResourceInstance.
    DESCRIPTOR.addResourceProperty(
      "versions", 
      ModuleVersionsResource.DESCRIPTOR, 
      PropertyAttribute.ReadOnly);
  }


  // ==================================================================================
  // CONSTRUCTOR
  // ==================================================================================
  public ModuleResource(Module module, Resource parent) {
    // The name becomes this resource's identifier under its parent, matching ModulesResource,
    // which finds modules by that same name.
    super((String)module.name.value, parent);
    this.module = module;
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
      // Only the name is served here; any other property name reaching this switch raises an
      // internal-server error, which the catch converts through the request like any other
      // failure.
      switch (property.getName()) {
      case PROP_NAME:
        value = module.name.value;
        break;
      default:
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
    return false;
  }


  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    // Only the versions path yields a child, and it shares this resource's current Module; any
    // other name returns null.
    if (subResourceName.equals("versions")) {
      return new ModuleVersionsResource(this, module);
    }
    return null;
  }



  @Override
  protected void dispatchPatch(RESTRequest request) {
    // The permission context is taken before the try and used for both the update and the reload.
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try {
      // The update object starts from the id alone, so it carries only what the patch supplies; a
      // body of {"name":"Tax"} sets just the name.
      Module updateModule = new Module(module.id);
      // Reads the body against DESCRIPTOR, where name is the one property allowed for PATCH.
      JSONObject patchJ = request.getRequestObject(DESCRIPTOR);
      if (patchJ.has(PROP_NAME)) {
        updateModule.name = new Optional(patchJ.getString(PROP_NAME));
      }
      moduleService.updateModule(ctx, updateModule);
      // Reloads from the service instead of keeping updateModule, so the following GET reports
      // stored values rather than only the patched fields.
      module = moduleService.getModule(ctx, module.id);
      // The PATCH response body is the same representation a GET of this module would return.
      dispatchGet(request);
    }
    catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }



  @Override
  protected void dispatchDelete(RESTRequest request) {
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try {
      // Deletes by the name held since construction or the last PATCH, not by id.
      moduleService.deleteModuleByName(ctx, (String)module.name.value);
      // Success sets a no-content response and writes no body.
      request.setResponseCode(ResponseCode.DELETED_NO_CONTENT);
    }
    catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }
}
