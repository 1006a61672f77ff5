/*
 * Serves the versions of one project as a REST collection: GET lists them, a single version is
 * looked up by number or by one of the aliases draft, latest and draftOrLatest, and POST adds
 * draft or published versions. The lookups treat the first entry of listModuleVersions as the
 * newest and expect any draft to be there. POST turns each posted object into a ModuleVersion,
 * validates the input and output contracts for MODULE projects, checks the client's
 * lastDefinitionHash against the first listed version, saves the version and finally answers with
 * a GET of the created items. Every read adds an Audit to the request, and POST gathers one audit
 * per item in an Audits set that is committed at the end.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WebProjectKind;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectVersionsResource extends CollectionResource
{
  private static final Logger LOG = LogManager.getLogger(ProjectVersionsResource.class);
  
  public static final String RESOURCE_NAME = "versions";
  
  /**
   * URI aliases accepted by getSubResourceInstance in place of a version number.
   */
  private static final String DRAFT_VERSION = "draft";
  private static final String LATEST_VERSION = "latest";
  private static final String DRAFT_OR_LATEST_VERSION = "draftOrLatest";
  
  /**
   * Longest contract field name accepted, in characters.
   */
  private static final int MAX_CONTRACT_FIELD_LENGTH = 127;
  
  /**
   * Collection access descriptor.
   */
  
  static final CollectionResourceDescriptor DESCRIPTOR =
    new CollectionResourceDescriptor(RESOURCE_NAME, "project-versions", "Project versions management",
                                      null,
                                      null,
                                      ProjectVersionResource.DESCRIPTOR, // Item descriptor
                                      EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST), // Supported request methods
                                      null);
  
  // Services

  private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
  
  /**
   * Every lookup, listing and save in this collection is scoped to this project.
   */
  private final Module module;
  
  /**
   * Project versions collection.
   *
   * @param parent    the resource's parent.
   * @param module    the project whose versions are managed.
   */

  public ProjectVersionsResource(ProjectResource parent, Module module)
  {
    super(RESOURCE_NAME, parent);

    this.module = module;
  }
  
  @Override
  protected CollectionResourceDescriptor getResourceDescriptor()
  {
    return DESCRIPTOR;
  }
  
  /**
   * Resolves a URI segment to a version. With a listing [draft, 5, 4], "draft" and "draftOrLatest"
   * both resolve to number 0 and "latest" resolves to 5; with [3, 2], "draft" is not found, while
   * "latest" and "draftOrLatest" give 3. Any other segment must parse as an integer, so "abc" is
   * reported as not found.
   */
  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
  {
    // Audit
    Audit audit = new Audit(String.format("Read version '%s' of project '%s'", subResourceName, module.name.value),
                            String.format("Cannot read project version '%s' of project '%s'", subResourceName, module.name.value),
                            AuditObjectType.PROJECT_VERSION, AuditOperation.READ);
    request.setAudit(audit);
    
    ModuleVersion version = null;
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    try
    {
      int versionNumber;
      if (subResourceName.equals(DRAFT_VERSION))
      {
        List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
        // A draft counts only if it is the first listed version; its number is taken to be 0.
        if (versions.size() == 0 || !versions.get(0).isDraft)
        {
          throw new RESTNotFoundException("Project has no draft version");
        }
        versionNumber = 0;
      }
      else if (subResourceName.equals(DRAFT_OR_LATEST_VERSION))
      {
        List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
        if (versions.isEmpty())
        {
          throw new RESTNotFoundException("Project has no versions");
        }
        else
        {
          versionNumber = versions.get(0).versionNumber;
        }
      }
      else if (subResourceName.equals(LATEST_VERSION))
      {
        // Look for latest (newest non-draft)
        List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
        // There is no published version when the list is empty or holds only a draft.
        if (versions.isEmpty() || (versions.size() == 1 && versions.get(0).isDraft))
        {
          throw new RESTNotFoundException("Project has no latest version");
        }
        else
        {
          ModuleVersion latest = versions.get(0);
          if(latest.isDraft)
          {
            // When the draft is first, the newest published version is the second entry; the check
            // above guarantees that it exists.
            latest = versions.get(1);
          }
          versionNumber = latest.versionNumber;
        }
      }
      else
      {
        try
        {
          versionNumber = Integer.parseInt(subResourceName);
        }
        catch(NumberFormatException e)
        {
          throw new RESTNotFoundException("Project version must be a number, '"+DRAFT_VERSION+"',"
            + "  '"+LATEST_VERSION+"' or '"+DRAFT_OR_LATEST_VERSION+"'");
        }
      }
      
      // The numeric lookup is shared by all branches, so the aliases only decide which number to
      // ask for.
      version = moduleService.findModuleVersion(ctx, module, versionNumber);
      
      audit.setObjectID(version.id);
      audit.setSuccess();
    }
    catch(Exception e)
    {
      audit.setFail(e);
      throw request.getRESTException(e);
    }

    // A resource is built only when a version was found.
    return version != null ? new ProjectVersionResource(version, this) : null;
  }
  
  /**
   * Lists every version, building one resource each, and audits the read as a read of the whole
   * project, keyed by the project id.
   */
  @Override
  protected Collection<Resource> getAllCollectionInstances(RESTRequest request)
  {
    // Audit
    Audit audit = new Audit(String.format("Read all project versions of project '%s'", module.name.value),
                            String.format("Cannot read all project versions of project '%s'", module.name.value),
                            AuditObjectType.PROJECT, AuditOperation.READ);
    audit.setObjectID(module.id);
    request.setAudit(audit);
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    try
    {
      List<Resource> instances = new ArrayList<>();

      for(ModuleVersion version : moduleService.listModuleVersions(ctx, module))
      {
        instances.add(new ProjectVersionResource(version, this));
      }
      
      audit.setSuccess();
      
      return instances;
    }
    catch(Exception ex)
    {
      audit.setFail(ex);
      throw request.getRESTException(ex);
    }
  }
  
  /**
   * The collection has no properties of its own, so nothing is shown or hidden at this level.
   */
  @Override
  protected Object getPropertyValue(Property property, RESTRequest request)
  {
    return null;
  }
  
  @Override
  protected boolean hideProperty(Property property)
  {
    return false;
  }
  
  /**
   * Returns the id of the first draft in the listing, or null when there is none; dispatchPost
   * uses it to choose between update and create audits and to find the id of a new draft after
   * saving.
   */
  private Integer getDraftId(PermissionContext ctx)
  {
    List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
    
    for(ModuleVersion v : versions)
    {
      if(v.isDraft)
      {
        return v.id;
      }
    }
    
    return null;
  }

  /**
   * Allowed values of a contract field's type; only "array" leads to nested fields being checked.
   */
  static HashSet<String> validContractTypes = new HashSet<String>(Arrays.asList(
    new String[] {"number", "string", "boolean", "date", "time", "date-time", "array"} ));
  
  /**
   * Only these keys may appear on a contract field object; an array field carries its children
   * under "fields".
   */
  static HashSet<String> validContractFieldNames = new HashSet<String>(Arrays.asList(
    new String[] {"type", "name", "policyName", "fields", "uid"} ));

  /**
   * The top level of each contract may carry only a fields list.
   */
  static HashSet<String> validRootContractFieldNames = new HashSet<String>(Arrays.asList(
    new String[] {"fields"} ));

  /**
   * Validates one contract field and may change it: a missing uid is filled in with a random UUID,
   * so the stored definition carries it. A given uid must not already be in existingUIDs, a set
   * shared across both contracts and every nesting level. The name must be 1 to 127 characters
   * long, printable, with no leading or trailing spaces and no consecutive whitespace. The
   * policyName defaults to "" and gets the same checks except length. Finally the type must be in
   * the allowed set.
   */
  static void validateContractField(RESTRequest request, JSONObject contractFieldDef, Set<String> existingUIDs)
  {
    ValidationUtils.validateFieldNames(request, contractFieldDef, validContractFieldNames);

    String fieldName;
    String fieldType = ValidationUtils.getRequiredStringProperty(request, contractFieldDef, "type");
    fieldName = ValidationUtils.getRequiredStringProperty(request, contractFieldDef, "name");
    String policyName = ValidationUtils.getOptionalStringProperty(request, contractFieldDef, "policyName", "");
    String fieldUID = ValidationUtils.getOptionalStringProperty(request, contractFieldDef, "uid", null);
    if (fieldUID == null)
    {
      // generate new uid
      contractFieldDef.put("uid", UUID.randomUUID().toString());
    }
    else
    {
      // Example: the same uid used once in inputContract and once in outputContract is rejected on
      // its second appearance, because both contracts fill the same set.
      if (existingUIDs.contains(fieldUID))
      {
        // UIDs should be unique across all contract fields
        throw new RESTBadRequestException(
          request.localize(new LocalizableMessage("Contract field uses duplicate uid '{0}'.", fieldUID)));
      }
      existingUIDs.add(fieldUID);
    }
    
    // Validate contract field name text based on semantic rules for identifiers
    if (ValidationUtils.identifierContainsNonPrintableChars(fieldName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field name contains non-printable characters.")));
    }
    if (fieldName.length() == 0)
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field name must be at least 1 character long.")));
    }
    // Example: a name of 127 characters passes, while one of 128 is rejected.
    if (fieldName.length() > MAX_CONTRACT_FIELD_LENGTH)
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field name must be at most {0} characters long.", MAX_CONTRACT_FIELD_LENGTH)));
    }
    if( ValidationUtils.textHasLeadingOrTrailingSpaces(fieldName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field '{0}' cannot contain leading or trailing spaces.", fieldName)));
    }
    if( ValidationUtils.textHasConsecutiveWhitespace(fieldName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field '{0}' cannot contain consecutive whitespace.", fieldName)));
    }
    
    // The contract field's policyName must not contain non-printable characters
    if (ValidationUtils.identifierContainsNonPrintableChars(policyName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field policyName contains non-printable characters.")));
    }
    
    // Policy names should be displayed to the user so we don't allow leading or trailing whitespace or consecutive whitespace.
    if( ValidationUtils.textHasLeadingOrTrailingSpaces(policyName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract policyName '{0}' cannot contain leading or trailing spaces.", policyName)));
    }
    if( ValidationUtils.textHasConsecutiveWhitespace(policyName))
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract policyName '{0}' cannot contain consecutive whitespace.", policyName)));
    }

    // validate type
    if( !validContractTypes.contains(fieldType) )
    {
      throw new RESTBadRequestException(
        request.localize(new LocalizableMessage("Contract field '{0}' has an invalid type.", fieldName)));
    }
    // if array, validate fields too
    if( fieldType.equals("array") )
    {
      // The nested fields share the same uid set, so uniqueness also holds across nesting levels.
      validateContractObject(request, contractFieldDef, existingUIDs);
    }
    
  }

  static void validateContractObject(RESTRequest request, JSONObject contractObjectDef, Set<String> existingUIDs)
  {
    // A contract object without fields is accepted; each entry that is present must be a JSON
    // object.
    JSONArray fields = ValidationUtils.getOptionalArrayProperty(request, contractObjectDef, "fields");
    if (fields != null)
    {
      for( int idx = 0; idx < fields.length(); idx++)
      {
        JSONObject contractFieldDef = fields.getJSONObject(idx);
        validateContractField(request, contractFieldDef, existingUIDs);
      }
    }
  }

  static void validateContracts(RESTRequest request, JSONObject moduleDef)
  {
    // Both contracts are required here even though the descriptor marks them optional on POST;
    // this only runs for MODULE projects.
    JSONObject inputContract = ValidationUtils.getRequiredObjectProperty(request, moduleDef, "inputContract");
    JSONObject outputContract = ValidationUtils.getRequiredObjectProperty(request, moduleDef, "outputContract");
    ValidationUtils.validateFieldNames(request, inputContract, validRootContractFieldNames);
    ValidationUtils.validateFieldNames(request, outputContract, validRootContractFieldNames);
    // One set for both contracts, so a uid must be unique across input and output.
    Set<String>existingUIDs = new HashSet<String>();
    validateContractObject(request, inputContract, existingUIDs);
    validateContractObject(request, outputContract, existingUIDs);
  }

  /**
   * Builds an unsaved ModuleVersion for the project from a posted item, tagged with the requesting
   * user's name. Serializing happens after validation, so uids generated during validation end up
   * in the stored definition string.
   */
  public static ModuleVersion getUnbuiltVersionFromJson(RESTRequest request, Module module, PermissionContext ctx, JSONObject versionJSON)
  {
    JSONObject moduleDef = versionJSON.getJSONObject(ProjectVersionResource.PROP_DEFINITION);
    if( module.kind == WebProjectKind.MODULE )
    {
      validateContracts( request, moduleDef );
    }
    String moduleDefStr = moduleDef.toString();
    boolean isDraft = versionJSON.getBoolean(ProjectVersionResource.PROP_IS_DRAFT);
    return new ModuleVersion(module.id, isDraft, moduleDefStr, ctx.getUserName() );
  }

  /**
   * Processes the posted items in order, and each gets its own audit in the shared Audits set.
   * Once any item fails, the loop stops and an error is thrown, but items already saved stay
   * saved.
   */
  @Override
  protected void dispatchPost(RESTRequest request)
  {
    Audits audits = new Audits();
    request.setAudit(audits);
    Audit currentAudit = null;
    
    String projectName = (String)module.name.value;
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    
    try
    {
      List<String> newResources = new ArrayList<String>();

      // Parse
      for(JSONObject versionJSON : request.getRequestObjects(ProjectVersionResource.DESCRIPTOR))
      {
        
        // Cleared at the start of each item so that a failure before this item's audit exists does
        // not mark the previous item's audit as failed.
        currentAudit = null;
        ModuleVersion version = getUnbuiltVersionFromJson(request, module, ctx, versionJSON);
        
        // Audit
        boolean hasDraft = false;
        // A draft post updates the existing draft if there is one (audited as an update with its
        // id), otherwise it creates one; a non-draft post publishes a new numbered version.
        if(version.isDraft)
        {
          Integer existingDraftId = this.getDraftId(ctx);
          hasDraft = existingDraftId != null;
          
          if(hasDraft)
          {
            currentAudit = audits.add(new Audit(String.format("Updated draft version of project '%s'", projectName),
                          String.format("Cannot update draft version of project '%s'", projectName),
                          AuditObjectType.PROJECT_VERSION, AuditOperation.UPDATE));
            currentAudit.setObjectID(existingDraftId);
          }
          else
          {
            currentAudit = audits.add(new Audit(String.format("Created draft version of project '%s'", projectName),
                          String.format("Cannot create draft version of project '%s'", projectName),
                          AuditObjectType.PROJECT_VERSION, AuditOperation.CREATE));
          }
        }
        else
        {
          // The success message needs the new version number, so it is set once the version has been added
          currentAudit = audits.add(new Audit("",
                          String.format("Cannot publish draft version of project '%s'", projectName),
                          AuditObjectType.PROJECT_VERSION, AuditOperation.UPDATE));
        }
        // Every branch above assigns currentAudit, so it is set here.
        currentAudit.setAuthentication(ctx);
        
        // Validate all posts if the definition hash matches the latest version hash.
        List<ModuleVersion> versions = moduleService.listModuleVersions(ctx, module);
        // The listing is re-read for each item. Example: if the first listed version has hash H, a
        // post carrying lastDefinitionHash H goes ahead and any other value gets a conflict. A
        // project with no versions skips the check.
        if (versions.size() != 0)
        {
          String lastKnownHash = versionJSON.getString(ProjectVersionResource.PROP_LAST_SHA256_HASH);
          String lastActualHash = versions.get(0).definitionHash;
          if ((StringUtils.isEmpty(lastKnownHash) != StringUtils.isEmpty(lastActualHash)) || 
            !StringUtils.equals(lastKnownHash, lastActualHash))
          {
            throw new RESTConflictException(
              "Last known definition hash does not match most recent definition hash: Request definition is out of date.");
          }
        }

        // Set audit message and save
        if(version.isDraft)
        {
          // Save draft
          moduleService.updateModuleDraft(ctx, version);
          // Drafts are reported back under the "draft" alias.
          newResources.add(DRAFT_VERSION);
          
          if(hasDraft)
          {
            currentAudit.setSuccess();
          }
          else
          {
            // A newly created draft has no known id until it has been saved, so it is looked up
            // again for the audit.
            currentAudit.setSuccess(getDraftId(ctx));
          }
        }
        else
        {
          // Do version save
          moduleService.addModuleVersion(ctx, version);
          // The version number is read only after the save and is then used both for the response
          // list and for the audit message.
          newResources.add(Integer.toString(version.versionNumber));
          
          currentAudit.overrideMessages(String.format("Published draft as version '%s' of project '%s'", version.versionNumber,
                              projectName), "");
          currentAudit.setSuccess(version.id);
        }
      }
      
      // Set result
      request.setResponseCode(RESTRequest.ResponseCode.CREATED);
      // Replies with the created status and a GET over the saved items by name, e.g. ["draft",
      // "6"].
      dispatchGetOnRange(newResources.toArray(new String[]{}), request);
    }
    catch(Exception e)
    {
      // currentAudit is null when an item fails before its audit is created.
      if (currentAudit != null)
      {
        // Only the item that was being processed is marked as failed; audits already marked as
        // successful stay that way.
        currentAudit.setFail(e);
      }
      LOG.error("Error creating versions", e);
      throw request.getRESTException(e);
    }
    finally
    {
      // Committed in every case, so the audits of items saved before a failure are still recorded.
      audits.commit();
    }
  }
}
