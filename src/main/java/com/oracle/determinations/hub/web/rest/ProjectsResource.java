/*
 * Serves the collection of Web projects: GET on one named project or on the whole list, and POST
 * to create one or more projects, each with optional versions. Each path checks the modules
 * feature flag first and records Audit entries on the request, marking them as succeeded or failed
 * before rethrowing through request.getRESTException. Creation runs in two passes: every item is
 * parsed and validated first, then modules are inserted and their versions added in request order.
 * The public constructor gets the services from ServiceLocator, and the package-private one takes
 * them as arguments.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WebProjectKind;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST access to the Web projects in the repository.
 */
public class ProjectsResource extends CollectionResource {

    public static final String RESOURCE_NAME = "projects";

    // Methods common to all collection resources
    static final CollectionResourceDescriptor DESCRIPTOR
        = new CollectionResourceDescriptor(
                RESOURCE_NAME,
                RESOURCE_NAME,
                "Projects management",
                null, // method overrides
                null, // single resource properties
                ProjectResource.DESCRIPTOR,
                EnumSet.of (
                    RESTRequest.Method.GET, RESTRequest.Method.POST
                ),
                null
           );	
    
    /**
     * The caller's permission context is passed to every service call and to each audit's
     * authentication.
     */
    private final PermissionContext ctx;
    private final ModuleService moduleService;
    private final PermissionService permissionService;
    /**
     * The feature set is read once at construction, and verifyFeatureEnabled checks it on every
     * request.
     */
    private final HubFeatureSet hubFeatures;    
    
    public ProjectsResource (
        final Resource parent,
        final PermissionContext ctx
    ) {
        super (RESOURCE_NAME, parent);
        this.ctx = ctx;
        this.moduleService = ServiceLocator.getInstance().getModuleService();
        this.permissionService = ServiceLocator.getInstance().getPermissionService();
        this.hubFeatures = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
    }
    
    /**
     * Package-private constructor that takes the services and feature set directly instead of
     * looking them up through ServiceLocator.
     */
    ProjectsResource(
        Resource parent,
        PermissionContext ctx,
        PermissionService mockPermissionService,
        ModuleService mockModuleService,
        HubFeatureSet mockFeatures) {
        super(RESOURCE_NAME, parent);
        this.ctx = ctx;
        this.moduleService = mockModuleService;
        this.permissionService = mockPermissionService;
        this.hubFeatures = mockFeatures;
    }
    
    //------------- Implementation of CollectionResource
    
    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }
    
    /**
     * Each caller runs this first inside its try block, so a disabled feature is recorded on the
     * audit and converted by getRESTException like any other failure.
     */
    private void verifyFeatureEnabled() {
        if (!this.hubFeatures.isEnabledModules()) {
            throw new RESTBadRequestException("Web authoring is not enabled");
        }
    }
    
    @Override
    protected Resource getSubResourceInstance(String subResourceName,
            RESTRequest request) {
        // Only GET requests are audited here. For any other method, audit stays null and every
        // audit step below is skipped.
        Audit audit = null;
        if (request.getMethod() == RESTRequest.Method.GET){
            audit = new Audit(String.format("Read project '%s'", subResourceName), 
                              String.format("Cannot read project '%s'", subResourceName), 
                              AuditObjectType.PROJECT, 
                              AuditOperation.READ);
            request.setAudit(audit);
        }
        try {
            verifyFeatureEnabled();
            // Authentication is attached after the feature check, so a disabled-feature failure is
            // recorded without the caller's context.
            if (audit != null)
                audit.setAuthentication(this.ctx);
            final Module m = this.moduleService.findModule(ctx, subResourceName);
            // When findModule returns null, this code marks the audit neither succeeded nor
            // failed, and the method returns null instead of a ProjectResource.
            if (audit != null && m != null) {
                audit.setObjectID(m.id);
                audit.setSuccess();
            }
            return m != null ? new ProjectResource(m, this) : null;
        } catch (final Exception ex) {
            if (audit != null) {
                audit.setFail(ex);
            }
            // Any exception, including the bad-request one from verifyFeatureEnabled, is converted
            // by the request into the REST exception that is thrown.
            throw request.getRESTException(ex);
        }
    }
    
    @Override
    protected Collection<Resource> getAllCollectionInstances(
            RESTRequest request) {
        // Unlike the single-item lookup, listing is audited for every request regardless of
        // method.
        Audit audit = new Audit("Read all projects", 
                                "Cannot read all projects", 
                                AuditObjectType.PROJECT, 
                                AuditOperation.READ);
        request.setAudit(audit);
        try {
            verifyFeatureEnabled();
            audit.setAuthentication(this.ctx);
            final List<Resource> instances = new ArrayList<Resource> ();
            // Each summary from the service becomes a ProjectResource with this collection as its
            // parent, kept in the order the service returns them.
            for (final Module m: this.moduleService.getModuleSummariesWithLastChanged(this.ctx)) {
                instances.add (new ProjectResource(m, this));
            }
            audit.setSuccess();
            return instances;
        } catch (final Exception ex) {
            audit.setFail(ex);
            throw request.getRESTException(ex);
        }
    }
        
    
    // Methods specific to this resource
    
    @Override
    protected Object getPropertyValue (
            Property p,
            RESTRequest request
    ) {
        return null;
    }
    
    @Override
    protected boolean hideProperty (Property p) {
        return false;
    }
    
    /**
     * Reads kind, name and workspace from one POST item. Kind is checked before the name is
     * validated, so an interview project with feature off fails on the feature before its name is
     * looked at. The module is built with id 0, and dispatchPost reads module.id only after
     * insertModule.
     */
    public static Module parseModulePostItem(RESTRequest request, JSONObject moduleObject, HubFeatureSet features){
        WebProjectKind kind = ProjectResource.getModuleKindFromEnum(request, moduleObject.getString("kind"));
        if (kind == WebProjectKind.INTERVIEW && !features.isEnabledWebInterviews())
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Web interview authoring is not enabled")));

        final Module module = new Module(0, moduleObject.getString("name"), kind, moduleObject.getString("workspace"));

        ProjectResource.validateProjectName(request, module.name.value);
        
        return module;
    }

    @Override
    protected void dispatchPost(RESTRequest request) {
        // audit the entire operation globally in addition to auditing each project and version creation
        Audits audits = new Audits();
        // The whole Audits collection is set on the request and committed in the finally block, so
        // entries recorded before a failure are still committed.
        request.setAudit(audits);
        
        // current audit must be set to the auditable that will be modified if the create is successful, if exception, auditable's state will be updated to failed
        Audit currentAudit = null;
        
        try {
            verifyFeatureEnabled();
            this.permissionService.assertPermission(ctx, SecuredOperation.CREATE_WEBRULES_PROJECT);
            final List<JSONObject> moduleObjects = request.getRequestObjects(ProjectResource.DESCRIPTOR);
            // Workspace names are fetched once and reused to check every item.
            final Set<String> workspaceSet = ProjectResource.getAllWorkspaceNames();
            
            final List<String> moduleNames = new ArrayList<String>();
            final List<Module> modules = new ArrayList<Module>();
            
            final Map<Module, List<ModuleVersion>> moduleVersions = new HashMap<Module, List<ModuleVersion>>();
            
            // Ties each parsed module to its create audit, so the service pass can mark that audit
            // with the id assigned at insert.
            final HashMap<Module,Audit> auditMap = new HashMap<>(moduleObjects.size());
            
            // validation pass
            for (final JSONObject moduleObject : moduleObjects){
                // Reset for each item, so a parse or workspace failure of this item cannot mark
                // the previous item's audit as failed.
                currentAudit = null;
                final Module module = parseModulePostItem(request, moduleObject, this.hubFeatures);
                if (!workspaceSet.contains(module.workspace))
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Workspace '{0}' does not exist", new Object[]{module.workspace})));
                // create the audit object
                currentAudit = new Audit(
                        String.format("Created project '%s'", module.name.value), 
                        String.format("Cannot create project '%s'", module.name.value), 
                        AuditObjectType.PROJECT, 
                        AuditOperation.CREATE);
                // set auth context
                currentAudit.setAuthentication(this.ctx);
                // add the audit object to the list of audit objects
                audits.add(currentAudit);
                // place in a temp map so we can match it after the insert (when module id is known)
                auditMap.put(module, currentAudit);
                
                // Versions are optional and are read from the "items" array inside "versions".
                if (moduleObject.has("versions")){
                    final JSONArray items = moduleObject.getJSONObject("versions").getJSONArray("items");
                    int len = items.length();
                    final List<ModuleVersion> versions = new ArrayList<ModuleVersion>(len);
                    for (int i = 0; i < len; i++) {
                        final JSONObject versionJson = items.getJSONObject(i);
                        //validate
                        final ModuleVersion version = ProjectVersionsResource.getUnbuiltVersionFromJson(request,module, ctx, versionJson);
                        // Only the last item may be a draft. With 3 items and a draft at i=1,
                        // i+1=2 is less than 3, so the request is rejected and the message gives
                        // position 2. A draft at i=2 gives 3<3, which is false, so it is accepted.
                        if (version.isDraft && i + 1 < len) {
                            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Draft version was specified at position {0} of '{1}' in request. Only the last version item can be a draft.", new Object[] { i + 1, module.name.value })));
                        }
                        versions.add(version);
                    }
                    moduleVersions.put(module, versions);
                }
                // No insertModule call happens until every item has passed this loop, so one
                // invalid item stops the whole request before any project is created.
                modules.add(module);
            }
            
            // service pass
            for(final Module module : modules){
                // currentAudit points at this project's audit before the insert, so a failed
                // insert marks that audit as failed in the catch block.
                currentAudit = auditMap.get(module); // get the audit object for the currently processing audit
                // create it
                this.moduleService.insertModule(this.ctx, module);
                // update the audit object with the new id
                currentAudit.setSuccess(module.id);
                
                if (moduleVersions.containsKey(module)){
                    final List<ModuleVersion> versions = moduleVersions.get(module);
                    // Holds the number of the last published version added for this module and
                    // only feeds the next failure message. It starts at 0, so the first failure
                    // reads "version 1", and after version 2 is published a failure reads "version
                    // 3".
                    int lastVersion = 0; 
                    for (final ModuleVersion version: versions) {
                        // The module id is known only now, after insertModule, so each version is
                        // linked here.
                        version.moduleId = module.id;
                        if (version.isDraft) {
                            // create draft audit instance
                            currentAudit = audits.add(
                                    new Audit(
                                            String.format("Created draft version of project '%s'", module.name.value), 
                                            String.format("Cannot create draft version of project '%s'", module.name.value), 
                                            AuditObjectType.PROJECT_VERSION, 
                                            AuditOperation.CREATE));
                            this.moduleService.updateModuleDraft(this.ctx, version);
                        }
                        else {
                            // create published version audit instance
                            currentAudit = audits.add(new Audit(
                                    "", 
                                    String.format("Cannot publish version %s of project '%s'", lastVersion + 1, module.name.value), 
                                    AuditObjectType.PROJECT_VERSION,
                                    AuditOperation.CREATE));
                            this.moduleService.addModuleVersion(this.ctx, version);
                            lastVersion = version.versionNumber;
                        }
                        // update audit
                        currentAudit.setSuccess(version.id);
                    }
                }
                // Only modules whose insert and version steps all completed are listed for the
                // response.
                moduleNames.add(module.name.value);
            }
            
            request.setResponseCode(RESTRequest.ResponseCode.CREATED);
            // Sets CREATED first, then builds the response body as a GET over the names just
            // created.
            dispatchGetOnRange(moduleNames.toArray(new String[0]), request);
        }
        catch (final Exception e) {
            // currentAudit is null when the failure comes before the item's audit exists, such as
            // a permission, feature, parse or workspace error. Then no per-item audit is marked
            // and the exception is only converted and rethrown.
            if (null != currentAudit) {
                currentAudit.setFail(e);
            }
            throw request.getRESTException(e);
        }
        finally {
            audits.commit();
        }
    }
}
