/*
 * Exposes a module's versions as a REST collection: listing them, looking one up by number or by
 * the names draft and latest, and posting new definitions. Each lookup asks the module service for
 * the module's version list, then fetches one version by number. A POST compiles each submitted
 * definition and builds a deployable snapshot for published ones. It checks the caller's last
 * known hash against the current list to detect concurrent edits, then saves drafts and published
 * versions through separate service calls. After all items are stored it replies 201 with a GET
 * over the new entries.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.compile.CompileResult;
import com.oracle.determinations.compile.RulebaseCompiler;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleVersionsResource extends CollectionResource {
    private static final Logger LOG = LogManager.getLogger(ModuleVersionsResource.class);

    public static final String RESOURCE_NAME = "versions";
    
    private static final String DRAFT_VERSION = "draft";
    private static final String LATEST_VERSION = "latest";

    /**
     * Members are described by the single-version descriptor. The collection itself accepts GET
     * and POST only.
     */
    static final CollectionResourceDescriptor DESCRIPTOR = 
            new CollectionResourceDescriptor(
                    "module-versions", 
                    RESOURCE_NAME, 
                    "Module versions management", 
                    null, null, ModuleVersionResource.DESCRIPTOR,                    
                    EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST),
                    null);
    
    private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
        
    /**
     * Fixed at construction, and every service call here is scoped to this module.
     */
    private final Module module;
    
    public ModuleVersionsResource(ModuleResource parent, Module module) {
        super(RESOURCE_NAME, parent);
        this.module = module;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        ModuleVersion version;
        try{
            // 'draft' for the draft version.
            // 'latest' for the latest published version; 404 if there is no published version.
            // number for a published version.

            int versionNumber;
            if (subResourceName.equals(DRAFT_VERSION)) {
                List<ModuleVersion> versions = this.moduleService.listModuleVersions(ctx, this.module);
                boolean hasDraft = false;
                for (ModuleVersion v : versions) {
                    // The |= records the flag, and the loop stops at the first draft found. If no
                    // version is a draft, the request gets a 404.
                    if (hasDraft |= v.isDraft) { break; }
                }
                if (hasDraft == false) {
                    throw new RESTNotFoundException("Module has no draft version");
                }
                // The draft is then fetched by passing version number 0 to findModuleVersion.
                versionNumber = 0;
            }
            else if (subResourceName.equals(LATEST_VERSION)) {
                List<ModuleVersion> versions = this.moduleService.listModuleVersions(ctx, this.module);
                // A list that is empty or holds only a draft has no published version, so the
                // request gets a 404.
                if (versions.isEmpty() || (versions.size() == 1 && versions.get(0).isDraft)) {
                    throw new RESTNotFoundException("Module has no versions");
                }
                // Takes the last listed version, or the one before it when the last is the draft.
                // For example, [1, 2, draft] gives 2.
                ModuleVersion latest = versions.get(versions.size() - 1);
                if (latest.isDraft) {
                    latest = versions.get(versions.size() - 2);
                }
                versionNumber = latest.versionNumber;
            }
            else {
                try {
                    // Any other segment must be an integer. A non-number gives 404 rather than
                    // 400.
                    versionNumber = Integer.parseInt(subResourceName);
                } catch (NumberFormatException e) {
                    throw new RESTNotFoundException("Module version must be a number, 'draft', 'latest' or 'active'");
                }
            }
            
            version = this.moduleService.findModuleVersion(ctx, this.module, versionNumber);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
        // Yields null when the service finds no version for that number.
        return version != null ? new ModuleVersionResource(version, this) : null;
    }

    @Override
    protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            List<Resource> instances = new ArrayList<>();
            // One resource per listed version, drafts included, in the order the service lists
            // them.
            for (ModuleVersion version : this.moduleService.listModuleVersions(ctx, this.module)) {
                instances.add(new ModuleVersionResource(version, this));
            }
            return instances;
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // The collection has no properties of its own.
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
            // Each of these may define a draft version or published version.
            // If the module already has versions, the supplied last known hash must match
            // the draft's hash if the first listed version is a draft, otherwise the hash
            // of the last listed version. A module with no versions is not checked.
            List<String> newResources = new ArrayList<>();
            for (JSONObject versionJSON : request.getRequestObjects(ModuleVersionResource.DESCRIPTOR)) {
                JSONObject moduleDef = versionJSON.getJSONObject(ModuleVersionResource.PROP_DEFINITION);
                String moduleDefStr = moduleDef.toString();
                // Every definition is compiled. Compile errors do not reject the item; they make
                // the boolean passed to ModuleVersion false, and it is true only with zero errors.
                CompileResult result = RulebaseCompiler.compileModule(moduleDefStr);
                boolean isDraft = versionJSON.getBoolean(ModuleVersionResource.PROP_IS_DRAFT);
                byte[] projectSnapshot = null;
                // Only published versions get a web rules snapshot built from the compile result,
                // while drafts carry null.
                if (!isDraft) {
                    projectSnapshot = DeploymentsAPI.buildWebRulesSnapshot(result, moduleDef, request.getHttpRequest().getContextPath(), this.module.id);
                }
                ModuleVersion version = new ModuleVersion(this.module.id, isDraft, moduleDefStr, result.errors.size() == 0, projectSnapshot);
                
                // The list is re-read for every posted item, so an item saved earlier in the same
                // request becomes the base for the next item's hash check.
                List<ModuleVersion> versions = this.moduleService.listModuleVersions(ctx, this.module);
                
                if (versions.size() != 0) {
                    String lastKnownHash = versionJSON.getString(ModuleVersionResource.PROP_LAST_SHA256_HASH);
                    String lastActualHash = null;
                    if (versions.get(0).isDraft) {
                        lastActualHash = versions.get(0).definitionHash;
                    } else {
                        lastActualHash = versions.get(versions.size() - 1).definitionHash;
                    }

                    // Fails with 409 unless both hashes are empty or they are equal. For example,
                    // the client sent the hash of version 2, but version 3 has been saved since.
                    if (StringUtils.isEmpty(lastKnownHash) != StringUtils.isEmpty(lastActualHash) ||
                        !StringUtils.equals(lastKnownHash, lastActualHash)) {
                        throw new RESTConflictException("Last known definition hash does not match most recent definition hash: Request definition is out of date.");
                    }
                }           
                    
                // A draft is reported under the name draft. A published version is reported by
                // version.versionNumber, read after the add call.
                if (version.isDraft) {
                    this.moduleService.updateModuleDraft(ctx, version);
                    newResources.add(DRAFT_VERSION);
                } else {
                    this.moduleService.addModuleVersion(ctx, version);
                    newResources.add(Integer.toString(version.versionNumber));
                }
            }
            // 201 is set before the GET over the collected segments builds the response body.
            request.setResponseCode(RESTRequest.ResponseCode.CREATED);
            dispatchGetOnRange(newResources.toArray(new String[0]), request);
        } catch (Exception e) {
            // Logged before conversion because the failure may come from compiling, snapshot
            // building, the hash check or storage.
            LOG.error("Error creating versions", e);
            throw request.getRESTException(e);
        }
    }

}
