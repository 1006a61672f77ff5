/*
 * Exposes one version of a project as a REST resource that supports GET, PATCH and DELETE. A
 * static descriptor declares its properties and which are required or optional for each method;
 * ProjectVersionsResource reuses it as the item descriptor for posted versions. getPropertyValue
 * maps each declared property onto the wrapped ModuleVersion, and hideProperty decides which of
 * them are left out of a response. PATCH and DELETE act only on a draft: PATCH can publish it by
 * setting isDraft to false, then reloads it by id and answers with a GET, while DELETE removes it.
 * Each of these records an Audit on the request, marked as success or failure.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

public class ProjectVersionResource extends SingularResource
{
  /**
   * Property names appear both in the descriptor and in the switch of getPropertyValue;
   * ProjectVersionsResource also reads definition, isDraft and lastDefinitionHash from posted JSON
   * by these names, so renaming one changes the wire format in both classes.
   */
  static final String PROP_VERSION = "version";
  static final String PROP_DEFINITION = "definition";
  static final String PROP_IS_DRAFT = "isDraft";
  static final String PROP_CREATE_TIMESTAMP = "createTimestamp";
  static final String PROP_SHA256_HASH = "definitionHash";
  static final String PROP_LAST_SHA256_HASH = "lastDefinitionHash";

  /**
   * Used by dispatchDelete; dispatchPatch fetches its own local instance from the same locator.
   */
  private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
  
  /**
   * Shared by every instance and used as the item descriptor of the versions collection, so the
   * POST rules set below govern items posted there even though this resource itself allows only
   * GET, PATCH and DELETE.
   */
  static final SingularResourceDescriptor DESCRIPTOR =
    new SingularResourceDescriptor(PROP_VERSION, "project-version", "A project version",
                                   "version",
                                   EnumSet.of(RESTRequest.Method.GET,
                                               RESTRequest.Method.PATCH,
                                               RESTRequest.Method.DELETE));
  
  /**
   * Runs once at class load, so DESCRIPTOR is fully populated before any request reads it.
   */
  static
  {
    // Toplevel properties
    DESCRIPTOR.addBasicProperty(PROP_VERSION, Property.Type.INTEGER,
                "The automatically assigned version number",
                Property.PropertyAttribute.ReadOnly);
    
    ObjectProperty definitionProp = DESCRIPTOR.addObjectProperty(PROP_DEFINITION,
      "The JSON definition of the project.");
      
    defineDefinition(definitionProp);

    // ProjectVersionsResource.getUnbuiltVersionFromJson reads definition and isDraft with no
    // checks of its own and relies on the descriptor requiring both on POST.
    DESCRIPTOR.setRequiredProperty(definitionProp, RESTRequest.Method.POST);

    Property isDraftProp = DESCRIPTOR.addBasicProperty(PROP_IS_DRAFT, Property.Type.BOOLEAN,
                            "If true, the version is a draft and may be overwritten on the next save.");
    DESCRIPTOR.setRequiredProperty(isDraftProp, RESTRequest.Method.POST);
    
    DESCRIPTOR.addBasicProperty(PROP_CREATE_TIMESTAMP, Property.Type.DATETIME,
                "The date and time the version was created", Property.PropertyAttribute.ReadOnly);
    
    DESCRIPTOR.addBasicProperty(PROP_SHA256_HASH, Property.Type.STRING,
    "The hash of the definition.", Property.PropertyAttribute.ReadOnly);
    
    // Left optional here; the comparison against the newest stored hash is done in
    // ProjectVersionsResource.dispatchPost, which skips it only when the project has no versions
    // yet.
    Property previousHash = DESCRIPTOR.addBasicProperty(PROP_LAST_SHA256_HASH, Property.Type.STRING,
      "Required on POST unless the version is for a new project. This must be the hash of the existing " +
      "unpublished definition if one exists, otherwise the latest published definition hash. Not returned " +
      "on GET.", Property.PropertyAttribute.Optional);
    DESCRIPTOR.setOptionalProperty(previousHash, RESTRequest.Method.POST);

    // isDraft is the only property dispatchPatch reads from the body.
    DESCRIPTOR.setOptionalProperty(isDraftProp, RESTRequest.Method.PATCH);
  }

  /**
   * Describes the nested shape of a definition: inputContract, outputContract and interview are
   * optional on POST, while a rules object holding a required rules member of any type must be
   * present. For MODULE projects ProjectVersionsResource.validateContracts still requires both
   * contracts.
   */
  static final void defineDefinition(ObjectProperty definitionProp)
  {
      Property inputContractProp = definitionProp.addObjectProperty("inputContract");
      definitionProp.setOptionalProperty(inputContractProp, RESTRequest.Method.POST);
      
      Property outputContractProp = definitionProp.addObjectProperty("outputContract");
      definitionProp.setOptionalProperty(outputContractProp, RESTRequest.Method.POST);

      Property interviewProp = definitionProp.addObjectProperty("interview");
      definitionProp.setOptionalProperty(interviewProp, RESTRequest.Method.POST);

      ObjectProperty rulesProp = definitionProp.addObjectProperty("rules");
      definitionProp.setRequiredProperty(rulesProp, RESTRequest.Method.POST);

      BasicProperty ruleDocProp = rulesProp.addBasicProperty("rules",
        Property.Type.ANY, "The content of the rule document.");
      rulesProp.setRequiredProperty(ruleDocProp, RESTRequest.Method.POST);
   }

   /**
    * Not final because dispatchPatch replaces it with the copy reloaded from the service.
    */
   private ModuleVersion version;
   
  public ProjectVersionResource(ModuleVersion version, Resource parent)
  {
    // Version number 0 is named "draft" and any other number is used as is, e.g. version 3 becomes
    // "3", which matches how the collection maps "draft" to number 0.
    super(version.versionNumber == 0 ? "draft" : Integer.toString(version.versionNumber), parent);
    this.version = version;
  }

  @Override
  protected SingularResourceDescriptor getResourceDescriptor()
  {
    return DESCRIPTOR;
  }
  
  @Override
  protected Object getPropertyValue(Property property, RESTRequest request)
  {
    try
    {
      // Any failure here, including parsing the stored JSON, is turned into a REST exception by
      // the request; lastDefinitionHash has no case because hideProperty always hides it.
      switch(property.getName())
      {
        case PROP_VERSION:
          return version.versionNumber;
        case PROP_DEFINITION:
        {
          // Parses the stored string so the definition is returned as a nested JSON object;
          // hideProperty drops this property when the string is null.
          return new JSONObject(version.jsonDefinition);
        }
        case PROP_IS_DRAFT:
          return version.isDraft;
        case PROP_CREATE_TIMESTAMP:
          return DateTimeFormatter.formatISOGMT(version.createdTimestamp);
        case PROP_SHA256_HASH:
          return version.definitionHash;
        default:
          throw new RESTInternalServerException("Property value logic for '"+property.getName()+"' not defined.");
      }
    }
    catch(Exception ex)
    {
      throw request.getRESTException(ex);
    }
  }

  @Override
  protected boolean hideProperty(Property property)
  {
    // Hides the definition when none is stored, the version number of a draft, and
    // lastDefinitionHash in every case.
    if(property.getName().equals(PROP_DEFINITION) && version.jsonDefinition == null)
    {
      return true;
    }
    else if(property.getName().equals(PROP_VERSION))
    {
      if(version.isDraft)
      {
        return true;
      }
    }
    else if(property.getName().equals(PROP_LAST_SHA256_HASH))
    {
      return true; // never returned on GET
    }
    return false;
  }

  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
  {
    // Not used
    return null;
  }

  @Override
  protected void dispatchPatch(RESTRequest request)
  {
    // The parent's URI name is the project name used in the audit messages.
    String projectName = parent.getUriName();
    ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
    
    // A non-draft is rejected before any audit is created, so no audit is recorded for it.
    if(!version.isDraft)
    {
      throw new RESTConflictException("Only the 'draft' version can be patched");
    }
    else
    {
      // Audit
      Audit audit = new Audit(String.format("Patched draft version of project '%s'", projectName),
                              String.format("Cannot patch draft version of project '%s'", projectName),
                              AuditObjectType.PROJECT_VERSION, AuditOperation.UPDATE);
      // Attaching the audit before the work begins lets the catch block below record any failure
      // against it.
      request.setAudit(audit);
      try
      {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        
        JSONObject patchJ = request.getRequestObject(DESCRIPTOR);
        
        boolean isPublishPatch = false;
        
        // Example: {"isDraft": false} sets isPublishPatch and publishes the draft; {"isDraft":
        // true} or a body without isDraft saves nothing, and the version is just reloaded and
        // returned.
        if(patchJ.has(PROP_IS_DRAFT))
        {
          version.isDraft = patchJ.getBoolean(PROP_IS_DRAFT);
          isPublishPatch = !version.isDraft;
        }
        
        if(isPublishPatch)
        {
          moduleService.publishDraftVersion(ctx, version);
        }
          
        audit.setSuccess();
        
        // Update from database
        version = moduleService.getModuleVersionById(ctx, version.id);
        
        // Do GET to fill out response with current data
        dispatchGet(request);
      }
      catch(Exception ex)
      {
        // Every failure, including permission lookup and publishing, marks the audit failed and is
        // rethrown as the request's REST exception.
        audit.setFail(ex);
        throw request.getRESTException(ex);
      }
    }
  }

  @Override
  protected void dispatchDelete(RESTRequest request)
  {
    String projectName = parent.getUriName();
    
    Audit audit = new Audit(String.format("Deleted draft version of project '%s'", projectName),
                            String.format("Cannot update draft version of project '%s'", projectName),
                            AuditObjectType.PROJECT_VERSION, AuditOperation.DELETE);
    // The object id is set before the draft check, so a rejected delete is still audited against
    // this version.
    audit.setObjectID(version.id);
    request.setAudit(audit);
    
    if(version.isDraft)
    {
      try
      {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        
        moduleService.deleteModuleDraft(ctx, version);
        
        // Reply with the no-content deletion code.
        request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
        
        audit.setSuccess();
      }
      catch(HubPermissionException ex)
      {
        audit.setFail(ex);
        throw request.getRESTException(ex);
      }
      catch(Exception ex)
      {
        audit.setFail(ex);
        throw request.getRESTException(ex);
      }
    }
    else
    {
      // A non-draft is refused with a conflict that is recorded in the audit and thrown directly.
      RESTConflictException ex = new RESTConflictException("Only the 'draft' version can be deleted");
      audit.setFail(ex);
      throw ex;
    }
  }
}
