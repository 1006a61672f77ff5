/*
 * Serves the top-level collection of modules: it lists module summaries, resolves one module by
 * name, and creates modules from POSTed objects. Each child is a ModuleResource wrapping the
 * Module the service returns, and the module name is the path segment used to find it. A POST
 * inserts one module per body object and answers 201 with a GET limited to the names just created.
 * Each handler takes the caller's permission context from the servlet and converts failures into
 * the request's REST exception.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.RESTRequest.ResponseCode;
import com.oracle.determinations.web.rest.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ModulesResource extends CollectionResource {

  // =========================================================================
  // CONSTANTS
  // =========================================================================

  /** log4j logger */
  private static final Logger LOG = Logger.getLogger(ModuleVersionsResource.class);

  public static final String RESOURCE_NAME = "modules";


  /*************************************************************************************
   * Descriptor
   */
  static final CollectionResourceDescriptor DESCRIPTOR = 
      new CollectionResourceDescriptor(
        "modules",
        "modules",
        "Modules management",
        null,
        null,
        ModuleResource.DESCRIPTOR,
        EnumSet.of(
          Method.GET, 
          Method.POST
        ),
        null
    );



  /**
   * Module service taken once from the service locator and used by dispatchPost.
   */
  private final ModuleService moduleService;




  public ModulesResource(Resource parent) {
    super(RESOURCE_NAME, parent);
    
    moduleService = ServiceLocator.getInstance().getModuleService();

  }
  
  // ==================================================================================
  // IMPLEMENTATION
  // ==================================================================================
  @Override
  protected CollectionResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }
  
  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {

    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try {
      ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
      // The path segment is looked up as a module name; a name with no module gives null rather
      // than an exception.
      Module m = moduleService.findModule(ctx, subResourceName);
      return m != null ? new ModuleResource(m, this) : null;
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }
  
  

  @Override
  protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    
    try {
      ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
      
      List<Resource> instances = new ArrayList<Resource>();

      // Children are built from summaries, so each ModuleResource starts with whatever fields a
      // summary holds.
      for (Module m : moduleService.getModuleSummaries(ctx)) {
        instances.add(new ModuleResource(m, this));
      }

      return instances;
    }
    catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }
  
  
  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {
    return null;
  }


  @Override
  protected boolean hideProperty(Property property) {
    return false;
  }


  @Override
  protected void dispatchPost(RESTRequest request) {
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    
    try {

      // Body objects are checked against the single-module descriptor, where name is required for
      // POST.
      List<JSONObject> moduleObjects = request.getRequestObjects(ModuleResource.DESCRIPTOR);
      List<String> moduleNames = new ArrayList<String>();

      for (JSONObject moduleObject : moduleObjects) {
        // Only the name comes from the body; the id argument is 0 for every new module.
        Module module = new Module(0, moduleObject.getString(ModuleResource.PROP_NAME));
        moduleService.insertModule(ctx, module);
        // Names rather than ids are collected because this collection addresses its children by
        // name.
        moduleNames.add(module.name.value);
      }

      // 201 is set first, then the body covers only the modules created here, so posting
      // [{"name":"A"},{"name":"B"}] returns A and B.
      request.setResponseCode(ResponseCode.CREATED);
      this.dispatchGetOnRange(moduleNames.toArray(new String[0]), request);

    } catch (Exception e) {
      // Any failure while reading the body or inserting is logged with its stack trace and then
      // returned as a REST error.
      LOG.error("Error creating deployments", e);
      throw request.getRESTException(e);
    }

  }

}
