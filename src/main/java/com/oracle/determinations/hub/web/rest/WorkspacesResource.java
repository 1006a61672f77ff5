/*
 * Serves the hub's workspace collection over REST. GET either resolves one workspace by name or
 * lists the workspaces the caller may view, wrapping each one in a WorkspaceResource. POST creates
 * workspaces and PUT creates or updates them. Both write paths parse every request object into a
 * WorkspaceData and validate the whole batch before changing anything, then apply each item in
 * turn. Each item gets its own Audit in a shared Audits, and the response renders the affected
 * workspaces through dispatchGetOnRange using their names.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspacesResource extends CollectionResource {
	public final static String WORKSPACES = "workspaces";
	private final static String RESOURCE_DESCRIPTION = "Manage Intelligent Advisor Hub workspaces";

	/**
	 * Adds 409 Conflict to the default documented response codes for POST and PUT;
	 * validateWorkspaceData raises that status when a POST names an existing or repeated
	 * workspace.
	 */
	final static Map<RESTRequest.Method, Map<String, String>> RESPONSES = ResponseUtils.defaultResourceResponseMethods()
			.addResponseCodes(RESTRequest.Method.POST, new int[]{409})
			.addResponseCodes(RESTRequest.Method.PUT, new int[]{409})
			.build();

	/**
	 * Service handles are fetched from the ServiceLocator once per resource instance and shared by
	 * all of its methods.
	 */
	HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
	DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();

	PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();

	/**
	 * Builds one descriptor per API version and reuses it. The item descriptor is
	 * WorkspaceResource's for the same version, and the two property maps are empty, so the
	 * collection has no properties of its own.
	 */
	public final static CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, CollectionResourceDescriptor>() {

		@Override
		public CollectionResourceDescriptor create(APIVersion apiVersion) {
			return new CollectionResourceDescriptor(
					WORKSPACES, WORKSPACES, RESOURCE_DESCRIPTION,
					Collections.emptyMap(), Collections.emptyMap(),
					WorkspaceResource.DESCRIPTOR_CACHE.get(apiVersion),
					EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST, RESTRequest.Method.PUT),
					RESPONSES
			);
		}

	};

	private final APIVersion apiVersion;

	/**
	 * The API version chooses the descriptor and is handed on to every WorkspaceResource this
	 * collection creates.
	 */
	WorkspacesResource(final String resourceName, final Resource parent, final APIVersion apiVersion) {
		super(resourceName, parent);
		this.apiVersion = apiVersion;
	}

	@Override
	protected CollectionResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR_CACHE.get(this.apiVersion);
	}

	@Override
	protected boolean hideProperty(Property property) {
		return false;
	}

	/**
	 * Resolves a path segment as a workspace name within the caller's permission context. The
	 * audit is registered on the request before any lookup, so failures are recorded too. A
	 * permission error marks the audit failed before being converted; a ProjectNotFoundException
	 * becomes a 404 without touching the audit.
	 */
	@Override
	protected Resource getSubResourceInstance(String identifier, RESTRequest request) {

		Audit audit = new Audit(
				String.format("Read workspace '%s'", identifier),
				String.format("Cannot read workspace '%s'", identifier),
				AuditObjectType.COLLECTION,
				AuditOperation.READ
		);
		request.setAudit(audit);

		try {
			HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();

			PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
			audit.setAuthentication(ctx);

			HubCollection c = collectionService.getCollectionByName(identifier, ctx);
			// A missing name yields 404 rather than a null sub-resource.
			if (c == null) {
				throw new RESTNotFoundException();
			}

			Resource subresource = new WorkspaceResource(c.getName(), this, c, collectionService.getWorkspaceUserRoles(), this.apiVersion);
			// Success is recorded with the numeric id only after the sub-resource has been built.
			audit.setSuccess(c.getId());
			return subresource;

		} catch (HubPermissionException ex) {
			audit.setFail(ex);
			throw request.getRESTException(ex);
		} catch (ProjectNotFoundException ex) {
			throw new RESTNotFoundException();
		} catch (Exception ex) {
			throw request.getRESTException(ex);
		}
	}

	/**
	 * Lists workspaces in two permission stages. The caller must first hold VIEW_COLLECTION at
	 * all, otherwise the permission error fails the audit. The full collection list is then
	 * filtered down to the workspaces this user may view.
	 */
	@Override
	protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
		Audit audit = new Audit(
				"Read all workspaces",
				"Cannot read all workspaces",
				AuditObjectType.COLLECTION,
				AuditOperation.READ
		);
		request.setAudit(audit);

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);

		try {
			permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);

			List<Resource> instances = new ArrayList<Resource>();

			// The role definitions are read once and shared by every WorkspaceResource in the
			// list, instead of being fetched per item.
			WorkspaceUserRoles workspaceUserRoles = collectionService.getWorkspaceUserRoles();

			Collection<HubCollection> visibleWorkspaces = permissionService.filterWorkspacesForUser(
					ctx, SecuredOperation.VIEW_COLLECTION, collectionService.getAllCollections(true, ctx));
			for (HubCollection c : visibleWorkspaces) {
				instances.add(new WorkspaceResource(c.getName(), this, c, workspaceUserRoles, this.apiVersion));
			}
			audit.setSuccess();
			return instances;
		} catch (HubPermissionException ex) {
			audit.setFail(ex);
			throw request.getRESTException(ex);
		} catch (Exception ex) {
			throw request.getRESTException(ex);
		}
	}

	/**
	 * Returns null because the descriptor declares no collection-level properties.
	 */
	@Override
	protected Object getPropertyValue(Property property, RESTRequest request) {
		return null;
	}

	/**
	 * Creates every workspace in the body and answers 201 Created with their representations. The
	 * first Audit, whose success message is empty, stands for the batch as a whole and carries the
	 * authentication; each created workspace adds its own audit. For example, with names A and B
	 * where B already exists, validation throws 409 before A is created.
	 */
	@Override
	protected void dispatchPost(RESTRequest request) {
		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		Audits audits = new Audits();
		request.setAudit(audits);

		Audit audit = audits.add(
				new Audit(
						"",
						"Cannot create workspaces",
						AuditObjectType.COLLECTION,
						AuditOperation.CREATE
				)
		);

		// Collects workspace names, not numeric ids, because dispatchGetOnRange resolves items
		// through getSubResourceInstance, which looks them up by name.
		List<String> ids = new ArrayList<>();
		try {
			audit.setAuthentication(ctx);
			List<WorkspaceData> workspacesData = getWorkspaceDataFromRequest(request);
			validateWorkspaceData(workspacesData, true, request, ctx);

			for (WorkspaceData workspaceData : workspacesData) {
				ids.add(createNewWorkspace(workspaceData, audits, ctx));
			}
			request.setResponseCode(RESTRequest.ResponseCode.CREATED);
			// A read audit is added because the response is produced by a read of the new
			// workspaces.
			audits.add(
					new Audit(
							"",
							"Cannot read workspaces",
							AuditObjectType.COLLECTION,
							AuditOperation.READ
					)
			);

			dispatchGetOnRange(ids, request);

		} catch (HubRuntimeException | HubPermissionException ex) {
			throw request.getRESTException(ex);
		} finally {
			// Re-registers the batch Audits on the request on every exit path, including after an
			// exception.
			request.setAudit(audits);
		}

	}

	/**
	 * Same flow as POST, but validation accepts names that already exist or repeat, and no
	 * response code is set here. Each item is applied in order. For example, two objects both
	 * named A create A (or update it if it exists), and then the second object updates that same
	 * A.
	 */
	@Override
	protected void dispatchPut(RESTRequest request) {
		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		Audits audits = new Audits();
		request.setAudit(audits);

		Audit audit = audits.add(
				new Audit(
						"",
						"Cannot create or replace workspaces",
						AuditObjectType.COLLECTION,
						AuditOperation.UPDATE
				)
		);

		List<String> ids = new ArrayList<>();
		try {
			audit.setAuthentication(ctx);
			List<WorkspaceData> workspacesData = getWorkspaceDataFromRequest(request);
			validateWorkspaceData(workspacesData, false, request, ctx);

			for (WorkspaceData workspaceData : workspacesData) {
				ids.add(replaceOrCreateWorkspace(workspaceData, audits, ctx));
			}
			audits.add(
					new Audit(
							"",
							"Cannot read workspaces",
							AuditObjectType.COLLECTION,
							AuditOperation.READ
					)
			);

			dispatchGetOnRange(ids, request);

		} catch (HubRuntimeException | HubPermissionException ex) {
			throw request.getRESTException(ex);
		} finally {
			request.setAudit(audits);
		}
	}

	/**
	 * Looks the name up again at apply time. An existing workspace is edited by its id; otherwise
	 * a new one is added as enabled. Either branch replaces its audit details with the raw request
	 * object. Deployment channels are then set by name in both branches, and the name is returned
	 * for the response range.
	 */
	private String replaceOrCreateWorkspace(WorkspaceData workspaceData, Audits audits, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		HubCollection workspace = collectionService.getCollectionByName(workspaceData.name, ctx);
		Audit audit;
		int workspaceId;
		if (workspace != null) {
			audit = audits.add(
					new Audit(
							String.format("Updated workspace '%s'", workspaceData.name),
							String.format("Cannot update workspace '%s'", workspaceData.name),
							AuditObjectType.COLLECTION,
							AuditOperation.UPDATE
					));
			audit.overrideDetails(workspaceData.jsonData);
			workspaceId = workspace.getId();
			collectionService.editCollection(workspaceId, workspaceData.name, workspaceData.description, workspaceData.userRoles, ctx);
		} else {
			audit = audits.add(
					new Audit(
							String.format("Created workspace '%s'", workspaceData.name),
							String.format("Cannot create workspace '%s'", workspaceData.name),
							AuditObjectType.COLLECTION,
							AuditOperation.CREATE)
			);
			audit.overrideDetails(workspaceData.jsonData);
			// A new workspace starts enabled, as in createNewWorkspace.
			workspaceId = collectionService.addCollection(workspaceData.name, workspaceData.description, HubCollection.STATUS_ENABLED, workspaceData.userRoles, ctx);
		}

		// The third argument is the negation of lockChannels, so a request with lockChannels true
		// passes false.
		deploymentService.setDeploymentChannelsForCollection(workspaceData.name, workspaceData.defaultChannels, !workspaceData.lockChannels, ctx);
		audit.setSuccess(workspaceId);
		return workspaceData.name;
	}

	/**
	 * Used only by POST, after validation has ruled out existing names. Missing user roles are
	 * replaced with an empty map before the collection is added; the PUT path passes parsed roles
	 * on unchanged.
	 */
	private String createNewWorkspace(WorkspaceData workspaceData, Audits audits, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		if (workspaceData.userRoles == null) {
			workspaceData.userRoles = new HashMap<>();
		}
		Audit audit = audits.add(
				new Audit(
						String.format("Created workspace '%s'", workspaceData.name),
						String.format("Cannot create workspace '%s'", workspaceData.name),
						AuditObjectType.COLLECTION,
						AuditOperation.CREATE)
		);
		audit.overrideDetails(workspaceData.jsonData);

		int collId = collectionService.addCollection(workspaceData.name, workspaceData.description, HubCollection.STATUS_ENABLED, workspaceData.userRoles, ctx);
		deploymentService.setDeploymentChannelsForCollection(workspaceData.name, workspaceData.defaultChannels, !workspaceData.lockChannels, ctx);
		audit.setSuccess(collId);
		return workspaceData.name;
	}

	/**
	 * Reads each body object against the WorkspaceResource descriptor of this API version. The
	 * description becomes null when absent. Roles and default channels are parsed by
	 * WorkspaceResource's helpers, and the whole object is kept so that audits can record it.
	 */
	private List<WorkspaceData> getWorkspaceDataFromRequest(RESTRequest request) throws HubPermissionException {
		List<WorkspaceData> workspaces = new ArrayList<>();
		List<JSONObject> requestObjects = request.getRequestObjects(
				WorkspaceResource.DESCRIPTOR_CACHE.get(this.apiVersion)
		);
		for (JSONObject obj : requestObjects) {
			WorkspaceData workspaceData = new WorkspaceData();
			workspaceData.name = obj.getString("name");
			workspaceData.description = obj.optString("description", null);
			workspaceData.userRoles = WorkspaceResource.parseUserRoles(obj);
			workspaceData.defaultChannels = WorkspaceResource.parseDefaultChannels(obj, request, this.apiVersion);
			workspaceData.lockChannels = obj.optBoolean("lockChannels");
			workspaceData.jsonData = obj;
			workspaces.add(workspaceData);
		}
		return workspaces;
	}

	/**
	 * Checks every item before any write. With rejectDuplicates (POST), a name that already exists
	 * or appeared earlier in the batch triggers a 409. For example, X then X, neither existing:
	 * the first set add succeeds and the second returns false. Character checks run only for names
	 * not yet present, non-printable characters first, so PUT can still update existing workspaces
	 * whatever their names.
	 */
	private void validateWorkspaceData(List<WorkspaceData> workspacesData,
									   boolean rejectDuplicates,
									   RESTRequest request,
									   PermissionContext ctx)
			throws HubPermissionException {
		Set<String> seenNames = new HashSet<>();
		for (WorkspaceData workspaceData : workspacesData) {
			HubCollection workspace = collectionService.getCollectionByName(workspaceData.name, ctx);
			if (rejectDuplicates && (workspace != null || !seenNames.add(workspaceData.name))) {
				throw new RESTConflictException(request.localize(new LocalizableMessage("Named workspace already exists")));
			}
			if (workspace == null) {
				if (ValidationUtils.identifierContainsNonPrintableChars(workspaceData.name)) {
					throw new RESTBadRequestException(request.localize(new LocalizableMessage(
							"Workspace name cannot contain non-printable characters", new Object[]{workspaceData.name})));
				}
				if (ValidationUtils.identifierContainsForbiddenChars(workspaceData.name)) {
					throw new RESTBadRequestException(request.localize(new LocalizableMessage(
							"Username '{0}' contains one or more of the following forbidden characters: {1}",
							new Object[]{workspaceData.name, StringUtils.join(ValidationUtils.IDENTIFIER_FORBIDDEN_CHARS, " ")})));
				}
			}
		}
	}

	/**
	 * Mutable per-object holder that carries parsed request values from parsing through validation
	 * to the create or replace step.
	 */
	private class WorkspaceData {
		String name;
		String description;
		Map<String, List<String>> userRoles;
		EnumSet<DeploymentChannel> defaultChannels;
		boolean lockChannels;
		JSONObject jsonData;

		private WorkspaceData() {
		}
	}
}
