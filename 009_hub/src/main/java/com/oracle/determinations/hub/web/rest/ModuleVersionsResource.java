/*
 * Serves the versions of one module: it lists them, resolves a single version by number or by
 * 'latest', and creates new versions from POSTed definitions. Only ModuleResource constructs it,
 * passing its own Module, so every service call here is scoped to that module. A POST compiles
 * each submitted definition, stores it as a ModuleVersion whose deployable flag records whether
 * compilation was error-free, then answers 201 with a GET over just the new version numbers. Each
 * handler takes the caller's permission context from the servlet and converts failures into the
 * request's REST exception.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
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
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

public class ModuleVersionsResource extends CollectionResource {

  // =========================================================================
  // CONSTANTS
  // =========================================================================

  /** log4j logger for this class */
  private static final Logger LOG = Logger.getLogger(ModuleVersionsResource.class);

  // =========================================================================
  // CONSTANTS
  // =========================================================================

  /** The name of the resource. */
  public static final String RESOURCE_NAME = "versions";

  /**
   * Path segment that selects the last listed version instead of a number.
   */
  private static final String LATEST_VERSION = "latest";

  /*************************************************************************************
   * Descriptor
   */
  static final CollectionResourceDescriptor DESCRIPTOR =
      new CollectionResourceDescriptor(
          "module-versions",
          "versions",
          "Module versions management",
          null,
          null,
          ModuleVersionResource.DESCRIPTOR,
          EnumSet.of(
            Method.GET,
            Method.POST
          ),
          null
      );


  private final ModuleService moduleService;
  /**
   * Owning module, fixed for the life of this resource; every list, find and insert uses it or its
   * id.
   */
  private final Module module;


  // =========================================================================
  // CONSTRUCTOR
  // =========================================================================

  /*************************************************************************************
   * ModuleVersionsResource constructor.
   * This constructor should be called by the parent resource only.
   *
   * @param parent the parent resource must be a ModuleResource instance.
   * @param module the module whose versions this resource exposes.
   */
  public ModuleVersionsResource(ModuleResource parent, Module module) {
    super(RESOURCE_NAME, parent);
    this.module = module;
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

    ModuleVersion version;
    try {
      if (subResourceName.equals(LATEST_VERSION)) {
        // 'latest' means the last entry of the service's list, so the result follows that list's
        // order; an empty list gives a not-found error.
        List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
        if (versions.size() == 0)
          throw new RESTNotFoundException("Module has no versions");
        else {
          // get the last version in the list
          version =
              moduleService.findModuleVersion(ctx, module, versions.get(versions.size()-1).versionNumber);
        }
      }
      else {
        try {
          // A name such as 'abc' fails to parse; the inner catch turns that into a not-found
          // error, which the outer catch passes through getRESTException.
          int versionNumber = Integer.parseInt(subResourceName);
          version = moduleService.findModuleVersion(ctx, module, versionNumber);
        }
        catch (NumberFormatException e) {
          throw new RESTNotFoundException("Module version must be a number or 'latest' or 'active'");
        }
      }
    }
    catch (Exception e) {
      throw request.getRESTException(e);
    }

    // A number with no matching version gives null here rather than an exception.
    return version != null ? new ModuleVersionResource(version, this) : null;
  }



  @Override
  protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try {
      List<Resource> instances = new ArrayList<Resource>();

      // Each listed version is wrapped as returned by the list call, with no further fetch per
      // version.
      for (ModuleVersion version : moduleService.listModuleVersions(ctx, module)) {
        instances.add(new ModuleVersionResource(version, this));
      }
      return instances;
    }
    catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }


  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {
    // The collection reports no value of its own for any property.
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
      List<String> newResources = new ArrayList<String>();

      // Each body object is checked against the single-version descriptor, so every item must
      // carry definition and isDraft; a body with several objects creates several versions in that
      // order.
      for (JSONObject versionJSON : request.getRequestObjects(ModuleVersionResource.DESCRIPTOR)) {

        // The definition is compiled only to decide deployability; compile errors do not stop the
        // version from being stored.
        RulebaseCompiler cmp = RulebaseCompiler.create();
        JSONObject moduleDef = versionJSON.getJSONObject(ModuleVersionResource.PROP_DEFINITION);
        // The same serialized text is both compiled and stored, so the stored definition is
        // exactly the one that was checked.
        String moduleDefStr = moduleDef.toString();
        RulebaseCompiler.Result result = cmp.buildRulebase(moduleDefStr);
        // A definition with compile errors is still saved, with isDeployable false; with no
        // errors, isDeployable is true.
        ModuleVersion version =
            new ModuleVersion(
              module.id,
              versionJSON.getBoolean(ModuleVersionResource.PROP_IS_DRAFT),
              moduleDefStr,
              result.errors.size() == 0
            );
        moduleService.addModuleVersion(ctx, version);
        // The number is read from the same object after addModuleVersion, so it is whatever value
        // the service leaves there.
        newResources.add(Integer.toString(version.versionNumber));
      }

      // The 201 code is set before the GET over the new numbers writes the body.
      request.setResponseCode(ResponseCode.CREATED);

      // The response covers only the versions created by this request, not the whole collection.
      this.dispatchGetOnRange(newResources.toArray(new String[0]), request);
    }
    catch (Exception e) {
      // Any failure, whether in parsing, compiling or storing, is logged with its stack trace and
      // then returned as a REST error.
      LOG.error("Error creating versions", e);
      throw request.getRESTException(e);
    }
  }
}
