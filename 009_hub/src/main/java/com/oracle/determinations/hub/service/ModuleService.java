package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.storage.ModuleDAO;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Business logic for dealing with the module tables.
 */
public final class ModuleService {
	/**
	 * the logger
	 */
	private static final Logger log = Logger.getLogger(ModuleService.class);
	/***
	 * the module DAO
	 */
	private final ModuleDAO moduleDAO;
	
	/**
	 * the permission service
	 */
	private final PermissionService permissions;
		
	/**
	 * Constructor
	 * @param moduleDAO the module DAO
	 * @param permissionService the permission service.
	 */
	public ModuleService(ModuleDAO moduleDAO, final PermissionService permissionService) {
		// A null DAO or permission service fails here at construction rather than on the first
		// call.
		this.moduleDAO = Objects.requireNonNull(moduleDAO);
		this.permissions = Objects.requireNonNull(permissionService);
	}
	
	/**
	 * Get a list of module summaries from the database
	 * @param ctx the permission context, used to check that the user is permitted to access the method
	 * @return A list of Module summaries
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public List<Module> getModuleSummaries(final PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// Every method asserts its permission before touching the DAO, so a refused caller never
		// reaches storage. Each operation below is the rule for that call.
		permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECTS);
		return moduleDAO.getModuleSummaries();
	}
	
	/**
	 * Find a module definition
	 * @param ctx the permission context, used to check that the user is permitted to access the method
	 * @param name the name of the module 
	 * @return the {@link Module}
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public Module findModule(final PermissionContext ctx, String name) throws HubRuntimeException, HubPermissionException {
		// Finding a module by name and getting one by id both require VIEW_PROJECT.
		permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
		return moduleDAO.findModule(name);
	}
	
	/**
	 * Get a module definition
	 * @param ctx the permission context, used to check that the user is permitted to access the method
	 * @param id the id of the module 
	 * @return the {@link Module}
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public Module getModule(final PermissionContext ctx, final int id) throws HubRuntimeException, HubPermissionException {
		permissions.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
		return moduleDAO.getModule(id);
	}
	
	/**
	 * Update the module details
	 * @param ctx the permission context, used to check that the user is permitted to access the method
	 * @param module the module to update.
	 * @throws HubRuntimeException on failure to update
	 * @throws HubPermissionException on permission check failure
	 */
	public void updateModule(final PermissionContext ctx, final Module module) throws HubRuntimeException, HubPermissionException {
		// Updating module details requires EDIT_PROJECT.
		permissions.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
		moduleDAO.updateModule(module);
	}
		
	/**
	 * Add a module definition to the database.
	 * @param ctx the permission context, used to check that the user is permitted to access the method
	 * @param module the new module to add
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public void insertModule(final PermissionContext ctx, final Module module) throws HubRuntimeException, HubPermissionException {
		// Adding a module requires CREATE_PROJECT_VERSION, the same operation that
		// addModuleVersion checks.
		permissions.assertPermission(ctx, SecuredOperation.CREATE_PROJECT_VERSION);
		moduleDAO.insertModule(module);
	}
	
	/**
	 * Delete a module by its name
	 * @param ctx the permissions context
	 * @param name the name of the module to delete
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public void deleteModuleByName(final PermissionContext ctx, String name) throws HubRuntimeException, HubPermissionException {
		// Deleting by name requires DELETE_PROJECT.
		permissions.assertPermission(ctx, SecuredOperation.DELETE_PROJECT);
		moduleDAO.deleteModuleByName(name);
	}

	/**
	 * Insert a new module version.
	 * @param ctx the permissions context
	 * @param version the new version row to insert.
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */
	public void addModuleVersion(final PermissionContext ctx, final ModuleVersion version) throws HubRuntimeException, HubPermissionException {
		permissions.assertPermission(ctx, SecuredOperation.CREATE_PROJECT_VERSION);
		moduleDAO.addModuleVersion(version);
	}
	
	/**
	 * List all of the versions of the module.
	 * @param ctx the permissions context
	 * @param module the module to list the versions for
	 * @return a list of all of the versions
	 * @throws HubRuntimeException on failure 
	 * @throws HubPermissionException on permission check failure
	 */		
	public List<ModuleVersion> listModuleVersions(final PermissionContext ctx, final Module module) throws HubRuntimeException, HubPermissionException {
		// Listing versions and finding a single version both require LIST_PROJECT_VERSIONS.
		permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECT_VERSIONS);
		return moduleDAO.listModuleVersions(module);
	}

	/**
	 * Find a module version using a module and version number.
	 * @param ctx the permissions context
	 * @param module the module to find the version for
	 * @param versionNumber the version number to get.
	 * @return the module version
	 * @throws HubRuntimeException on failure
	 * @throws HubPermissionException on permission check failure
	 */		
	public ModuleVersion findModuleVersion(final PermissionContext ctx, final Module module, int versionNumber) throws HubRuntimeException, HubPermissionException {
		permissions.assertPermission(ctx, SecuredOperation.LIST_PROJECT_VERSIONS);
		return moduleDAO.findModuleVersion(module, versionNumber);
	}
}
