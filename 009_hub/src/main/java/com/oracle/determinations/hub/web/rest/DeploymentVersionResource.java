/*
 * Exposes one version of a deployment as a REST resource, under both the plain version URL and the
 * "activeVersion" URL. createDescriptor builds the property schema for each API version, and the
 * two CachedFactory fields supply those descriptors; the active one is a renamed copy of the plain
 * one. Reads map each property onto the held Deployment and DeploymentVersion, while the
 * "snapshot" and "rulebase" sub-resources fetch their data through the DeploymentService. Delete
 * and patch attach Audit entries to the request before doing any work, so failures are recorded,
 * and patch refreshes the held version before reusing the GET rendering. For the active form,
 * links are rewritten so canonical URLs point at "versions/<n>".
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.engine.DateTimeFormatter;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentVersionResource
  extends SingularResource
{
  /**
   * Builds the schema for either form. For the active form it returns early with a copy of the
   * plain descriptor for the same api, renamed and given the GET summary and description
   * overrides, so every property, required rule and response code set below also applies to the
   * active form.
   */
  @SuppressWarnings("unchecked")
  public static synchronized SingularResourceDescriptor createDescriptor(boolean activeVersion, APIVersion api)
  {
    // Stays null for the plain form, so only the active form overrides the GET summary.
    Map<RESTRequest.Method, String> SUMMARY_OVERRIDES = null;
    if(activeVersion)
      {
        SUMMARY_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
        SUMMARY_OVERRIDES.put(RESTRequest.Method.GET, "Get active deployment version");
      }
    
    EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);
    if(activeVersion)
      DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET, "This operation will get the active deployment version.");
    else
      DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET, "This operation will get a deployment version. The deployment version id is an integer, or the aliases \'latest\' or \'active\'.");
    
    if(activeVersion)
      {
        // Reads DESCRIPTOR_CACHE, whose create calls this method again with activeVersion false;
        // that call never takes this branch, so it cannot loop back here.
        SingularResourceDescriptor baseDescriptor = DESCRIPTOR_CACHE.get(api);
        SingularResourceDescriptor activeDescriptor = baseDescriptor.copy("active", "activeVersion", SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES);
        return activeDescriptor;
      }
    
    // Adds 410 Gone to GET, PATCH and DELETE on top of the default item codes; dispatchDelete
    // raises RESTGoneException for a version already marked deleted.
    Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES = ResponseUtils
        .defaultCollectionItemResponseMethods()
        .addResponseCodes(RESTRequest.Method.GET, 410)
        .addResponseCodes(RESTRequest.Method.PATCH, 410)
        .addResponseCodes(RESTRequest.Method.DELETE, 410)
        .build();
      
    String uriName = activeVersion ? "activeVersion" : "deployment-version";
    String catalogName = (activeVersion ? "active-" : "") + "deployment-version";
    // Only GET, DELETE and PATCH are listed as methods, and versionNo is named as the identifying
    // property.
    SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(uriName, catalogName, "A deployment version", SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES, "versionNo", EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE, RESTRequest.Method.PATCH), RESPONSE_CODES);
      
    Property descriptionProp = DESCRIPTOR.addBasicProperty("description", Property.Type.STRING, "The description for this deployment version.", Property.PropertyAttribute.Required);
    DESCRIPTOR.addBasicProperty("versionNo", Property.Type.INTEGER, "The auto-generated version number for this deployment version.", Property.PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty("addedBy", Property.Type.STRING, "The user name of the authorized user who uploaded this deployment version.", Property.PropertyAttribute.ReadOnly);
    Property activeVersionProp = DESCRIPTOR.addBasicProperty("activeVersionFlag", Property.Type.BOOLEAN, "True if this version is the currently-active version of this deployment, otherwise false. Only one version of a deployment may be active at any one time.", Property.PropertyAttribute.Required);
    
    ObjectProperty dataSourceProp = DESCRIPTOR.addObjectProperty("dataSource", "Data service used by this deployment version, extracted from the snapshot data.", Property.PropertyAttribute.ReadOnly);
    dataSourceProp.addBasicProperty("name", Property.Type.STRING, "The name of the data source.", Property.PropertyAttribute.ReadOnly);
    dataSourceProp.addBasicProperty("type", Property.Type.STRING, "The type of data source.", Property.PropertyAttribute.ReadOnly, Arrays.asList("RightNow", "MetadataOnlyService", "WebService"));
    
    DESCRIPTOR.addBasicProperty("opaVersion", Property.Type.STRING, "The version of Policy Modeling used to generate this deployment snapshot, extracted from the snapshot data.", Property.PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty("date", Property.Type.DATETIME, "The date and time that this deployment version was uploaded.", Property.PropertyAttribute.ReadOnly);
    DESCRIPTOR.addResourceProperty("rulebase", DeploymentVersionRulebaseV12_2_12.DESCRIPTOR, Property.PropertyAttribute.ReadOnly);
    Property snapshotProp = DESCRIPTOR.addResourceProperty("snapshot", DeploymentVersionSnapshotV12_2_6.DESCRIPTOR);
    // The description is required only on POST, while the active flag is required on both POST and
    // PATCH.
    DESCRIPTOR.setRequiredProperty(descriptionProp, RESTRequest.Method.POST);
    DESCRIPTOR.setRequiredProperty(activeVersionProp, RESTRequest.Method.POST, RESTRequest.Method.PATCH);
    // If modules are not enabled, then require a snapshot.
    if(!api.experimentalFeatures.isEnabledModules())
      {
        DESCRIPTOR.setRequiredProperty(snapshotProp, RESTRequest.Method.POST);
      }
    // Otherwise, make snapshot and module definition optional so that the client can choose one of them.
    else
      {
        // With modules enabled, a client may POST either a snapshot or a module definition, so
        // both are optional. hideProperty always hides the definition, so it is accepted as input
        // but never written in responses.
        ObjectProperty definitionProp = DESCRIPTOR.addObjectProperty(DEFINITION, "The definition of the module to deploy.");
        ModuleVersionResource.defineDefinition(definitionProp);
        
        DESCRIPTOR.setOptionalProperty(snapshotProp, RESTRequest.Method.POST);
        DESCRIPTOR.setOptionalProperty(definitionProp, RESTRequest.Method.POST);
      }
    
    return DESCRIPTOR;
  }

  private static final Logger LOG = LogManager.getLogger(DeploymentVersionResource.class);

  static final String RULEBASE = "rulebase";
  static final String DEFINITION = "definition";

  /**
   * Supplies the plain descriptor for each API version. getResourceDescriptor reads from it for
   * every instance, including those served under the active URL, and createDescriptor copies from
   * it to build the active form.
   */
  public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>()
  {
    @Override
    public SingularResourceDescriptor create(APIVersion api)
    {
      return createDescriptor(false, api);
    }
  };

  /**
   * Supplies the active-form descriptor for each API version through createDescriptor(true, api).
   */
  public static final CachedFactory<APIVersion, SingularResourceDescriptor> ACTIVE_DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>()
  {
    @Override
    public SingularResourceDescriptor create(APIVersion api)
    {
      return createDescriptor(true, api);
    }
  };
  
  /**
   * Used only by dispatchPatch to apply the update.
   */
  private final DeploymentsAPI deployAPI;
  
  /**
   * Not final because dispatchPatch replaces both the deployment and the version with the updated
   * copies before rendering the response.
   */
  Deployment deployment;
  DeploymentVersion version;
  APIVersion apiVersion;
  
  /**
   * The version number, as text, becomes the resource's canonical name, so version must be
   * non-null here; for example, version 3 gives "3".
   */
  DeploymentVersionResource(String identifier, Resource parent, Deployment deployment, DeploymentVersion version, DeploymentsAPI deployAPI, APIVersion api)
  {
    super(identifier, Integer.toString(version.getDeploymentVersion()), parent);
    this.deployment = deployment;
    this.version = version;
    this.deployAPI = deployAPI;
    this.apiVersion = api;
  }
  
  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
  {
    // Builds an audit only for the two known sub-resource names and attaches it to the request
    // before the permission context is read, so any failure from this point is recorded against
    // it.
    String deploymentName = this.deployment.getName();
    
    Audit audit = null;
    if("snapshot".equals(subResourceName))
      audit = new Audit(
                String.format("Downloaded version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
                String.format("Cannot download version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
                AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DOWNLOAD);
    else if("rulebase".equals(subResourceName))
      audit = new Audit(
                String.format("Downloaded compiled project of version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
                String.format("Cannot download compiled project of version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
                AuditObjectType.RULEBASE, AuditOperation.DOWNLOAD);
    if(audit != null)
      request.setAudit(audit);
    
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    if(audit != null)
      audit.setAuthentication(ctx);
    
    if("snapshot".equals(subResourceName))
      {
        try
        {
          DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
          // The service receives the permission context and can throw HubPermissionException,
          // which marks the audit as failed; any other exception is converted without touching the
          // audit.
          ByteBuffer snapshot = service.getDeploymentSnapshot(version, ctx);
          SnapshotMeta snapshotMeta = version.getSnapshotMeta();
          DeploymentVersionSnapshotV12_2_6 snapshotResource = new DeploymentVersionSnapshotV12_2_6(subResourceName, this, snapshot, snapshotMeta);
          if(audit != null)
            audit.setSuccess(snapshotMeta.getSnapshotId());
          return snapshotResource;
        }
        catch(HubPermissionException ex)
        {
          if(audit != null)
            audit.setFail(ex);
          throw request.getRESTException(ex);
        }
        catch(Exception ex)
        {
          throw request.getRESTException(ex);
        }
      }
    else if("rulebase".equals(subResourceName))
      {
        try
        {
          DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
          // Looks up the rulebase by deployment name and version number rather than by the version
          // object; the resulting resource carries the compiled data together with the version's
          // snapshot date.
          RulebaseData rulebaseData = service.getRulebase(this.deployment.getName(), this.version.getDeploymentVersion(), ctx);
          DeploymentVersionRulebaseV12_2_12 rulebaseResource = new DeploymentVersionRulebaseV12_2_12(subResourceName, this,
              rulebaseData.getData(), this.version.getSnapshotDate());
          if(audit != null)
            audit.setSuccess(rulebaseData.getVersion());
          return rulebaseResource;
        }
        catch(HubPermissionException ex)
        {
          // A permission failure here is recorded as no-permission, rather than with the exception
          // as the snapshot branch does.
          if(audit != null)
            audit.setFailNoPermission();
          throw request.getRESTException(ex);
        }
        catch(Exception ex)
        {
          throw request.getRESTException(ex);
        }
      }
    else
      return null;
  }

  @Override
  protected SingularResourceDescriptor getResourceDescriptor()
  {
    // Always returns the plain descriptor, even for an instance created under the active URL.
    return DESCRIPTOR_CACHE.get(this.apiVersion);
  }

  @Override
  protected Object getPropertyValue(Property property, RESTRequest request)
  {
    // Every property declared in createDescriptor needs a case here; a name without one falls
    // through to the default and becomes an internal server error.
    switch(property.getName())
    {
      case "description":
        return this.version.getDescription();
      case "opaVersion":
        return this.version.getOpaVersion();
      case "activeVersionFlag":
        // Short-circuits when nothing is activated, so getVersionById is called only with a real
        // activated id. Versions are compared by number: if this is version 3 and the activated
        // version is 3, the result is true.
        return this.deployment.isActivated() && (this.version.getDeploymentVersion() == this.deployment.getVersionById(this.deployment.getActivatedVersionId()).getDeploymentVersion());
      case "versionNo":
        return this.version.getDeploymentVersion();
      case "dataSource":
        // An empty object is returned when no data service applies or the lookup fails, although
        // hideProperty normally hides the property in the first case.
        JSONObject value = new JSONObject();
        // Only versions using a data service (usage 2) have one to report
        if(this.version.getDataServiceUsed() == 2)
          {
            try
              {
                DataService ds = ServiceLocator.getInstance().getDataServiceService()._getById(this.version.getDataServiceId());
                if(ds != null)
                  {
                    value.put("name", ds.getName());
                    value.put("type", ds.getType().toString());
                  }
              }
            // Don't throw exceptions
            catch(HubRuntimeException e)
              {
                // A lookup failure only logs a warning and leaves the object empty, so the rest of
                // the response still renders.
                LOG.warn("Could not retrieve data source for REST request", e);
              }
          }
        return value;
      case "addedBy":
        return this.version.getCreatorUserName();
      case "date":
        // Reports the snapshot date, formatted as ISO text in GMT, as the upload date.
        return DateTimeFormatter.formatISOGMT(this.version.getSnapshotDate());
      default:
        throw new RESTInternalServerException("Property value logic for '" + property.getName() + "' not defined.");
    }
  }

  @Override
  protected boolean hideProperty(Property property)
  {
    switch(property.getName())
    {
      case "dataSource":
        // Hide the property when the version uses no data service instead of displaying an empty object.
        return this.version == null || this.version.getDataServiceUsed() != 2;
      case DEFINITION:
        // Definitions are never included.
        return true;
      default:
        // Every other property is hidden when either the deployment or the version is missing.
        return this.deployment == null || this.version == null;
    }
  }
  
  @Override
  protected void dispatchDelete(RESTRequest request)
  {
    // The audit starts with messages that need no version number, because the version may still be
    // null; they are replaced once the checks below pass.
    String deploymentName = this.deployment.getName();
    Audit audit = new Audit(
        String.format("Deleted a version of deployment '%s'", deploymentName),
        String.format("Cannot delete a version of deployment '%s'", deploymentName),
        AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.DELETE);
    request.setAudit(audit);
    
    try
    {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
      
      // A missing version gives 404 and a version flagged as deleted gives 410; both checks run
      // before the audit receives the object id.
      if(this.version == null)
        throw new RESTNotFoundException();
      // The version exists but has been deleted, so report it as gone rather than not found.
      if(this.version.isDeleted())
        throw new RESTGoneException("The version '" + this.version.getDeploymentVersion() + "' has been deleted.");
      
      audit.overrideMessages(
          String.format("Deleted version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
          String.format("Cannot delete version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName));
      audit.setObjectID(this.version.getId());
      
      // Refuses, with a conflict, to delete the currently activated version; the client must
      // deactivate it first.
      if(this.deployment.isActivated() && this.version == this.deployment.getVersionById(this.deployment.getActivatedVersionId()))
        throw new RESTConflictException("Activated deployment version cannot be deleted. Deactivate this version first.");
      
      // Reads the permission context from the request again for the service call.
      service.deleteDeploymentVersion(this.deployment.getIdentity(), this.version.getId(), OPAHubRESTServlet.getPermissionContext(request));
      
      // The response code and audit success are set only after the service call returns, so a
      // thrown exception leaves neither set.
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
      throw request.getRESTException(ex);
    }
  }
  
  @Override
  protected void dispatchPatch(RESTRequest request)
  {
    String deploymentName = this.deployment.getName();
    
    // Holds one audit per phase: the update, then the read-back. audits.current() in the
    // permission handler picks whichever was added last.
    Audits audits = new Audits();
    request.setAudit(audits);

    try
    {
      // Set Audit
      Audit audit = audits.add(new Audit(
          String.format("Updated version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
          String.format("Cannot update version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
          AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.UPDATE));

      // Verify permission
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      // Sets the authentication before the update, so the update audit records the caller even if
      // the update fails.
      audit.setAuthentication(ctx);
      
      // Do update
      this.deployment = this.deployAPI.updateDeploymentVersion(this.deployment, this.version, request, audit);
              
      // Get fresh copy of the object to make the response.
      audit = audits.add(new Audit(
          "",
          String.format("Cannot read updated version %d of deployment '%s'", this.version.getDeploymentVersion(), deploymentName),
          AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ));
      audit.setObjectID(this.version.getId());
      
      // get the latest portion of the deployment
      this.version = this.deployment.getVersionById(this.version.getId());
      
      // Whatever audit dispatchGet leaves on the request, the finally block restores the Audits
      // collection so both entries stay attached.
      try
      {
        // reuse GET logic
        dispatchGet(request);
      }
      finally
      {
        // reset Audit
        request.setAudit(audits);
      }
    }
    catch(HubPermissionException ex)
    {
      // Marks only the most recently added audit as failed, which tells whether the update or the
      // read-back was refused.
      audits.current().setFail(ex);
      throw request.getRESTException(ex);
    }
    catch(ProjectNotFoundException ex)
    {
      // return 404 rather than propagating exception
      throw new RESTNotFoundException();
    }
    catch(Exception ex)
    {
      // Other exceptions are converted for the response without marking any audit as failed.
      throw request.getRESTException(ex);
    }
  }
  
  /**
   * Special case for activeVersion since its canonical URL is its base with
   * "versions/" inserted before the version number.
   */
  @Override
  protected List<Link> getJsonLinks(RESTRequest request)
  {
    List<Link> links = super.getJsonLinks(request);
    
    // For the active form only, replaces the link at index 1 with a canonical link whose URL has
    // "versions/" inserted before the version number, keeping its position in the list.
    if(this.getUriName().equals("activeVersion"))
      {
        String canonicalUrl = request.getHREF(this, true);
        links.remove(1);
        links.add(1, new Link("canonical", this.fixCanonicalUrlForActiveVersion(canonicalUrl)));
      }
    
    return links;
  }
  
  /**
   * Special case for activeVersion since the canonical URI should be the
   * contextual URI, with the appropriate version appended. Self links should not change.
   * That is:
   * 
   * GET /deployments/foo/activeVersion/rulebase
   * canonical: /deployments/foo/versions/2/rulebase
   * self: /deployments/foo/activeVersion/rulebase
   * 
   * Properties that are not expanded are written as links.
   */
  @Override
  protected void writeResourceProperty(JSONWriter writer, Property property, RESTRequest request)
  {
    // If property is not required and should be hidden, don't write anything.
    if(!property.isRequired() && this.hideProperty(property))
      return;
    
    // Takes the link-only path for the active form when the property is not expanded, or when this
    // resource is neither the request target nor a direct child of a collection; every other case
    // uses the default writing.
    if(this.getUriName().equals("activeVersion") && ((!isTarget(request) && !(this.parent instanceof CollectionResource)) || !request.hasExpand(property.getName())))
      {
        writer.key(property.getName()).object();
      
        writer.key("links").array();
      
        // Both URLs are built from this resource's href; only the canonical one gets "versions/"
        // inserted.
        String canonicalUrl = fixCanonicalUrlForActiveVersion(request.getHREF(this, true));
        String selfUrl = request.getHREF(this, false);

        // A self link is written only when it differs from the canonical one. Each href gets the
        // property name appended, for example ".../activeVersion/rulebase" and
        // ".../versions/2/rulebase".
        if(!selfUrl.equals(canonicalUrl))
          {
            writer.object();
            writer.key("rel").value("self");
            writer.key("href").value(selfUrl + "/" + property.getName());
            writer.endObject();
          }

        writer.object();
        writer.key("rel").value("canonical");
        writer.key("href").value(canonicalUrl + "/" + property.getName());
        writer.endObject();
      
        writer.endArray();
      
        writer.endObject();
        return;
      }
    else
      {
        super.writeResourceProperty(writer, property, request);
        return;
      }
  }
  
  private String fixCanonicalUrlForActiveVersion(String canonicalUrl)
  {
    // Splits on "/" and prefixes the last segment, so "/deployments/foo/2" becomes
    // "/deployments/foo/versions/2"; the input must end in the version number.
    String[] urlParts = canonicalUrl.split("/");
    urlParts[urlParts.length - 1] = "versions/" + urlParts[urlParts.length - 1];
    
    return StringUtils.join(urlParts, "/");
  }
}
