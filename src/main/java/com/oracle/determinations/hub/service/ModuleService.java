/*
 * Adds permission checks over ModuleDAO and HubCollectionDAO for modules and their versions. Every
 * public method except getModuleVersionRulebase first asserts a broad SecuredOperation. Where
 * collections matter, the module's collection names are then loaded into module.collections and
 * checked with a target permission. Collection assignments are stored in collectionDAO apart from
 * module records, so inserting writes the module first and deletes it again if assigning
 * collections fails.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ModuleDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ModuleService {

    private final ModuleDAO moduleDAO;
    private final HubCollectionDAO collectionDAO;
    private final PermissionService permissions;

    public ModuleService(ModuleDAO moduleDAO, HubCollectionDAO collectionDAO, PermissionService permissionService) {
        this.moduleDAO = Objects.requireNonNull(moduleDAO);
        this.collectionDAO = Objects.requireNonNull(collectionDAO);
        this.permissions = Objects.requireNonNull(permissionService);
    }

    public List<Module> getModuleSummaries(PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException {
        // The operation-level check comes first; each module is then filtered below.
        permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECTS);
        List<Module> permittedSummaries = new ArrayList<>();
        for (Module summary : moduleDAO.getModuleSummaries()) {
            // This also asserts VIEW_PROJECT. It leaves summary.collections null when the DAO
            // finds no collections, and such modules are listed to anyone who got this far.
            // Otherwise hasPermissionForTarget decides. For example, a module in collections A and
            // B is listed only if that check passes.
            getCollectionsForModule(summary, ctx);
            if (summary.collections == null
                    || permissions.hasPermissionForTarget(ctx, SecuredOperation.LIST_PROJECTS, summary)) {
                permittedSummaries.add(summary);
            }
        }
        return permittedSummaries;
    }

    public Module findModule(PermissionContext ctx, String moduleName)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
        Module mod = moduleDAO.findModule(moduleName);
        // If no module has that name, null is returned with no target check.
        if (mod != null) {
            this.getCollectionsForModule(mod, ctx);
            // Unlike getModuleSummaries, a refused target throws HubPermissionException instead of
            // being filtered out.
            if (mod.collections != null && !mod.collections.isEmpty()) {
                permissions.assertPermissionForTarget(ctx, SecuredOperation.VIEW_PROJECT, mod);
            }
        }
        return mod;
    }

    public Module getModule(PermissionContext ctx, int moduleId)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
        Module mod = moduleDAO.getModule(moduleId);
        // Same flow as findModule, looked up by id.
        if (mod != null) {
            this.getCollectionsForModule(mod, ctx);
            if (mod.collections != null && !mod.collections.isEmpty()) {
                permissions.assertPermissionForTarget(ctx, SecuredOperation.VIEW_PROJECT, mod);
            }
        }
        return mod;
    }

    public void updateModule(PermissionContext ctx, Module module)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
        // Null collections leave the assignments unchanged. Collections are set before the module
        // row is updated, so a permission failure there leaves the module untouched.
        if (module.collections != null) {
            this.setCollectionsForModule(module.id, module.collections, ctx);
        }
        moduleDAO.updateModule(module);
    }

    public void insertModule(PermissionContext ctx, Module module)
            throws HubRuntimeException, HubPermissionException {
        // Inserting needs CREATE_PROJECT_VERSION, but setCollectionsForModule below also asserts
        // EDIT_PROJECT; without it the insert is rolled back.
        permissions.assertPermission(ctx, SecuredOperation.CREATE_PROJECT_VERSION);
        moduleDAO.insertModule(module);
        try {
            // Depends on module.id being usable once insertModule has returned.
            this.setCollectionsForModule(module.id, module.collections, ctx);
        } catch (Exception e) {
            //remove the module again if assigning its collections fails
            moduleDAO.deleteModuleByName(module.name.value);
            // Catching Exception and rethrowing compiles because precise rethrow limits e to the
            // checked exceptions the try block can throw.
            throw e;
        }
    }

    public void getCollectionsForModule(Module module, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
        List<HubCollection> collections = collectionDAO
                .getCollectionsByModuleName(module.name.value, false);
        // When no collections are found, module.collections is left as it was rather than cleared.
        if (collections != null && !collections.isEmpty()) {
            module.collections = new ArrayList<>();
            for (HubCollection col : collections) {
                module.collections.add(col.getName());
            }
        }
    }

    public String getCollectionForModuleVersionId(int moduleVersionId, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
        List<HubCollection> collections =
                collectionDAO.getCollectionsByModuleVersionId(moduleVersionId, false);
        if (collections != null && !collections.isEmpty()) {
            // Only the first collection's name is returned; null means the version has none.
            return collections.get(0).getName();
        }
        return null;
    }

    public void setCollectionsForModule(int moduleId, Collection<String> collectionNames,
            PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
        // The caller must hold EDIT_PROJECT on every collection currently assigned before the
        // assignments can change.
        HubCollectionMember mockModCol = mockModuleWithCollections(moduleId);
        if (!mockModCol.getCollectionNames().isEmpty()) {
            permissions.assertPermissionForTarget(ctx, SecuredOperation.EDIT_PROJECT, mockModCol);
        }
        // Requested names the user may not edit are dropped without any error. For example, a
        // request for {A, B} with edit rights only on A stores {A}.
        Set<String> filteredCollections = permissions.filterHubCollectionsForUser(ctx,
                SecuredOperation.EDIT_PROJECT, collectionNames);
        // If filtering leaves nothing, the DAO is not called and the existing assignments stay, so
        // this cannot clear every collection.
        if (!filteredCollections.isEmpty()) {
            collectionDAO.setCollectionsForModuleId(moduleId, filteredCollections);
        }
    }

    /**
     * Builds a stand-in collection member carrying all collections currently assigned to the module,
     * so permissions can be checked against them.
     */
    private HubCollectionMember mockModuleWithCollections(int moduleId) throws HubServiceException {
        try {
            List<HubCollection> hubCollections = collectionDAO.getCollectionsByModuleId(moduleId, true);
            Set<String> collectionNames = HubCollection.namesFromHubCollections(hubCollections);

            // The member carries only the module id and its collection names, enough for
            // assertPermissionForTarget.
            return new MockHubCollectionMember<>(moduleId, collectionNames);
        } catch (HubStorageException e) {
            // The storage failure is rethrown as a service exception, keeping the original message
            // and cause.
            throw new HubServiceException("Cannot retrieve collection information: " + e.getMessage(), e);
        }
    }

    public void deleteModuleByName(PermissionContext ctx, String name)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.DELETE_PROJECT);
        moduleDAO.deleteModuleByName(name);
    }

    public void deleteModuleDraft(PermissionContext ctx, ModuleVersion version)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
        // The draft is found through the version's moduleId, not through a version number.
        moduleDAO.deleteModuleDraft(version.moduleId);
    }

    public void updateModuleDraft(PermissionContext ctx, ModuleVersion version)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
        moduleDAO.updateModuleDraft(version);
    }

    public void addModuleVersion(PermissionContext ctx, ModuleVersion version)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.CREATE_PROJECT_VERSION);
        moduleDAO.addModuleVersion(version);
    }

    public List<ModuleVersion> listModuleVersions(PermissionContext ctx, Module module)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECT_VERSIONS);
        return moduleDAO.listModuleVersions(module);
    }

    public ModuleVersion findModuleVersion(PermissionContext ctx, Module module, int moduleVersionNumber)
            throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECT_VERSIONS);
        return moduleDAO.findModuleVersion(module, moduleVersionNumber);
    }

    /**
     * Performs no permission check, unlike every other public method here.
     */
    public byte[] getModuleVersionRulebase(int moduleVersionId) throws HubRuntimeException {
        return moduleDAO.getModuleVersionRulebase(moduleVersionId);
    }

}
