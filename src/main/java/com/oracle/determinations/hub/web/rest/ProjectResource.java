/*
 * Exposes one Hub project (a Module) as a REST resource that supports GET, PATCH and DELETE, plus
 * a "versions" sub-resource. The static DESCRIPTOR declares the properties and the methods that
 * may use them. getPropertyValue and writeAdditionalProperties turn the wrapped module into JSON.
 * dispatchPatch validates a rename or workspace move, can apply an interview transaction to the
 * draft, saves the changes, reloads the module and replays GET so the response shows the saved
 * state. The module field and updatedDefinitionHash are instance state shared between PATCH and
 * the GET output that follows it.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.ProjectDeploymentReferencesException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.InterviewDefinition;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WebProjectKind;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.Optional;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResourceProperty;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps one Module; PATCH replaces the module field with a freshly loaded copy, so later reads in
 * the same request see saved values.
 */
public class ProjectResource extends SingularResource
{
	//------------------------------------------------------------------------------------------------
	// Static

	// Project properties
	static final String PROP_NAME = "name";
	static final String PROP_ACTIVE_VERSION = "activeVersion";
	static final String PROP_KIND = "kind";
	static final String PROP_WORKSPACE = "workspace";
	static final String PROP_LASTCHANGED = "lastChanged";
	static final String PROP_LASTCHANGEDBY = "lastChangedBy";
	static final String PROP_TRANSACTION = "transaction";
	/**
	 * Keys inside the "transaction" object: "actions" and "lastDefinitionHash" are read from the
	 * request, while "definitionHash" is written back in the response.
	 */
	static final String PROP_TRANSACTION_ACTIONS = "actions";
	static final String PROP_TRANSACTION_LAST_DEFINITION_HASH = "lastDefinitionHash";
	static final String PROP_TRANSACTION_DEFINITION_HASH = "definitionHash";

	static final SingularResourceDescriptor DESCRIPTOR;

	static
	{
		// The resource is identified by PROP_NAME, and only GET, PATCH and DELETE are accepted on
		// it.
		DESCRIPTOR = new SingularResourceDescriptor("project", "project",
			"A project",
			null,
			null,
			PROP_NAME,
			EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PATCH, RESTRequest.Method.DELETE),
			null
		);

		Property nameProp = DESCRIPTOR.addBasicProperty(PROP_NAME, Property.Type.STRING, "The name of the project.", Property.PropertyAttribute.Optional);
		// Kind accepts only these two strings, which are the same ones getModuleKindFromEnum and
		// getModuleKindEnum convert.
		Property kindProp = DESCRIPTOR.addBasicProperty(PROP_KIND, Property.Type.STRING, "The kind of the project.", Property.PropertyAttribute.Optional, Arrays.asList("module", "interview"));
		Property workspaceProp = DESCRIPTOR.addBasicProperty(PROP_WORKSPACE, Property.Type.STRING, "Workspace of which the project is a member.", Property.PropertyAttribute.Optional);
		DESCRIPTOR.addBasicProperty(PROP_LASTCHANGED, Property.Type.DATETIME, "Time the project was last changed", Property.PropertyAttribute.ReadOnly);
		DESCRIPTOR.addBasicProperty(PROP_LASTCHANGEDBY, Property.Type.STRING, "User that made the last change", Property.PropertyAttribute.ReadOnly);
		// Type ANY lets the transaction be an arbitrary JSON object; its structure is checked only
		// in applyPatchTransaction.
		Property transaction = DESCRIPTOR.addBasicProperty(PROP_TRANSACTION, Property.Type.ANY, "Transaction to apply to the project draft.", Property.PropertyAttribute.Optional);

		// These per-method rules are read when dispatchPatch calls
		// request.getRequestObject(DESCRIPTOR); on PATCH, name, workspace and transaction may each
		// be left out.
		DESCRIPTOR.setRequiredProperty(nameProp, new RESTRequest.Method[]{RESTRequest.Method.POST});
		DESCRIPTOR.setRequiredProperty(kindProp, new RESTRequest.Method[]{RESTRequest.Method.POST});
		DESCRIPTOR.setRequiredProperty(workspaceProp, new RESTRequest.Method[]{RESTRequest.Method.POST});
		DESCRIPTOR.setOptionalProperty(nameProp, new RESTRequest.Method[]{RESTRequest.Method.PATCH});
		DESCRIPTOR.setOptionalProperty(workspaceProp, new RESTRequest.Method[]{RESTRequest.Method.PATCH});
		DESCRIPTOR.setOptionalProperty(transaction, new RESTRequest.Method[]{RESTRequest.Method.PATCH});

		// The "versions" child reuses ProjectVersionsResource.DESCRIPTOR, and
		// getSubResourceInstance creates the instance for it.
		ResourceProperty versionsProp = DESCRIPTOR.addResourceProperty("versions", ProjectVersionsResource.DESCRIPTOR);
		DESCRIPTOR.setOptionalProperty(versionsProp, new RESTRequest.Method[]{RESTRequest.Method.POST});
	}

	/**
	 * Translates a supplied web module kind enum to a module kind
	 *
	 * @param request   The current request (for the localizer)
	 * @param enumValue The web module kind enum value
	 * @return The web module kind
	 * @throws RESTException If the enum string is not known
	 */
	static WebProjectKind getModuleKindFromEnum(RESTRequest request, String enumValue)
	{
		// Matching is exact and case-sensitive, so "Module" is rejected with a localized 400 that
		// echoes the given value; a null value fails in the String switch itself.
		switch (enumValue)
		{
			case "module":
				return WebProjectKind.MODULE;
			case "interview":
				return WebProjectKind.INTERVIEW;
			default:
				throw new RESTBadRequestException(request.localize(new LocalizableMessage("Unknown project kind '{0}'", new Object[]{enumValue})));
		}
	}

	/**
	 * Gets a enum string value for a supplied web module kind
	 *
	 * @param kind The kind
	 * @return The string value or <code>null</code> if the value is unknown.
	 */
	static String getModuleKindEnum(WebProjectKind kind)
	{
		// Converts in the opposite direction to getModuleKindFromEnum; any other constant yields
		// null, so the "kind" property is written as null.
		switch (kind)
		{
			case MODULE:
				return "module";
			case INTERVIEW:
				return "interview";
			default:
				return null;
		}
	}

	//
	//------------------------------------------------------------------------------------------------

	//------------------------------------------------------------------------------------------------
	// Members

	private Module module;
	/**
	 * Set only by dispatchPatch when the patch carries a transaction; while it is null, the
	 * "transaction" property is reported as null.
	 */
	private String updatedDefinitionHash;

	/**
	 * Looked up once per instance from the ServiceLocator singleton and passed on to
	 * applyPatchTransaction.
	 */
	private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();

	//
	//------------------------------------------------------------------------------------------------

	public ProjectResource(Module module, Resource parent)
	{
		// The resource name is the module's current name value, captured at construction, so a
		// rename does not change it.
		super(module.name.value, parent);
		this.module = module;
	}

	@Override protected SingularResourceDescriptor getResourceDescriptor()
	{
		return DESCRIPTOR;
	}

	@Override protected Object getPropertyValue(Property property, RESTRequest request)
	{
		try
		{
			// The PROP_ constants can act as case labels because they are compile-time constant
			// strings.
			switch (property.getName())
			{
				case PROP_NAME:
					return module.name.value;
				case PROP_KIND:
					return getModuleKindEnum(module.kind);
				case PROP_WORKSPACE:
					return module.workspace;
				case PROP_LASTCHANGED:
					// A missing timestamp stays null; otherwise it is rendered as an ISO string in
					// GMT.
					if (module.lastChanged == null)
						return null;
					return DateTimeFormatter.formatISOGMT(module.lastChanged);
				case PROP_LASTCHANGEDBY:
					// An empty user name is normalized to null, so clients never see "".
					return module.lastChangedBy != null && module.lastChangedBy.length() != 0 ? module.lastChangedBy : null;
				case PROP_TRANSACTION:
					// After a PATCH that carried a transaction, the response holds
					// {"definitionHash": <hash of the new draft>}.
					if(updatedDefinitionHash != null)
						return new JSONObject().put(PROP_TRANSACTION_DEFINITION_HASH, updatedDefinitionHash);
					else return null;
				default:
					// Reaching this branch means a descriptor property has no mapping here; it is
					// wrapped like any other failure below.
					throw new RESTInternalServerException("Property value logic for '" + property.getName() + "' not defined.");
			}
		}
		catch (Exception ex)
		{
			// Every exception, including the internal-server one above, is converted through
			// request.getRESTException.
			throw request.getRESTException(ex);
		}
	}

	@Override protected void writeAdditionalProperties(JSONWriter writer, RESTRequest request)
	{
		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		// "_defaultDeploy" is written only if the query parameter is present, a default deployment
		// exists and the caller may create a snapshot of it; otherwise it is silently left out.
		if(request.hasParameter("_defaultDeploy")) {
			DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
			PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();

			//---------------------------------------------
			// Get the default deployment for this web project
			Deployment defaultDeployment = deploymentService.getDefaultDeploymentForWebProject(ctx, module);
			if(defaultDeployment != null) {
				if(permissionService.hasPermissionForTarget(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, defaultDeployment)) {
					writer.key("_defaultDeploy");
					writer.object();
					writer.key("name").value(defaultDeployment.getName());
					// The deployment's collection is reported under the key "workspace".
					writer.key("workspace").value(defaultDeployment.getCollection());
					writer.endObject();
				}
			}
		}
		// Base-class extras are written after "_defaultDeploy".
		super.writeAdditionalProperties(writer, request);
	}

	@Override	protected boolean hideProperty(Property property)
	{
		// No property is hidden, so read-only fields such as lastChanged are always written.
		return false;
	}

	@Override protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
	{
		// "versions" is the only sub-resource; any other name returns null.
		if (subResourceName.equals("versions"))
			return new ProjectVersionsResource(this, module);
		return null;
	}

	/**
	 * Checks if a project name is valid in Hub.  If the name is not valid the function throws a
	 * RESTException otherwise it does nothing.
	 *
	 * @param request     The request to be validated
	 * @param projectName The project name.
	 * @throws RESTException if the name is not valid.
	 */
	public static void validateProjectName(RESTRequest request, String projectName) {

		// Characters rejected anywhere in a name; the loop below checks each character against
		// this string.
		String chars = "\\/:*?\"<>|;%";

		// A null name throws here, before any of the localized checks.
		int len = projectName.length();

		// Contains no content
		if (len == 0)
		{
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name '{0}' must be at least 1 character", new Object[]{projectName})));
		}

		// Does not start/end with a space character
		if (projectName.trim().length() != len)
		{
			// trim removes every character up to U+0020 at either end, so " Loan" (length 5,
			// trimmed 4) and a trailing tab are both rejected.
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name '{0}' cannot contain leading or trailing spaces", new Object[]{projectName})));
		}

		// Does not contain potential XSS content
		try
		{
			// checkTextForXSS reports problems by throwing HubRuntimeException, which is turned
			// into a 400 here.
			WebUtil.checkTextForXSS(projectName);
		}
		catch (HubRuntimeException e)
		{
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name '{0}' contained illegal characters", new Object[]{projectName})));
		}

		if (ValidationUtils.identifierContainsNonPrintableChars(projectName)) {
			// The message has no {0} placeholder, so the rejected name is not echoed back.
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name cannot contain non-printable characters", new Object[]{projectName})));
		}

		// Check for invalid characters
		for (int i = 0; i < len; ++i)
		{
			char c = projectName.charAt(i);
			// The first forbidden character stops the loop, and the message lists the whole
			// forbidden set, not the character that was found.
			int invalid = chars.indexOf(c);
			if (invalid >= 0)
			{
				throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name '{0}' cannot contain any of the following characters: {1}", new Object[]{projectName, chars})));
			}
		}

		// Length limit
		if (len > 127)
		{
			// Length is checked last, so a 200-character name that contains '/' reports the
			// character error, not the length error.
			throw new RESTBadRequestException(request.localize(new LocalizableMessage("Project name '{0}' cannot be longer than {1} characters", new Object[]{projectName, 127})));
		}
	}

	/*
	 * Applies a transaction patch to the draft of an interview project and returns the
	 * definition hash of the new draft.
	 * Throws a conflict if the transaction's last definition hash does not match the last
	 * version of the project, and a bad request if the project is not an interview.
	 */
	static String applyPatchTransaction(JSONObject transaction, Module module, PermissionContext ctx, ModuleService moduleService) {
		// The client sends the hash of the version it last saw, which makes concurrent edits
		// detectable.
		String lastDefinitionHash = transaction.getString(PROP_TRANSACTION_LAST_DEFINITION_HASH);
		JSONArray actions = transaction.getJSONArray(PROP_TRANSACTION_ACTIONS);
		ModuleVersion lastVersion = moduleService.getModuleLastVersion(ctx, module);

		// The hash is compared before the kind is checked, so a stale hash on a module project
		// gives 409, not 400, and nothing is written.
		if(!lastVersion.definitionHash.equals(lastDefinitionHash))
			throw new RESTConflictException("Definition hash doesn't match");

		if(module.kind != WebProjectKind.INTERVIEW)
			throw new RESTBadRequestException("Transaction patch only enabled for interviews");

		String definitionJSON = lastVersion.jsonDefinition;
		JSONObject project = new JSONObject(definitionJSON);
		// Only the "interview" member of the stored definition is wrapped for editing; the full
		// project object is serialized afterwards.
		JSONObject interview = project.getJSONObject("interview");
		InterviewDefinition definition = new InterviewDefinition(interview);
		for(int idx = 0; idx < actions.length(); idx++)
		{
			JSONObject action = actions.getJSONObject(idx);
			// Actions run in array order, each one stamped with the caller's user name.
			definition.applyTransaction(action, ctx.getUserName());
		}

		// The new draft carries the module id and the re-serialized project JSON; its
		// definitionHash becomes the value sent back to the client.
		ModuleVersion newVersion = new ModuleVersion(module.id, true, project.toString(), ctx.getUserName());
		moduleService.updateModuleDraft(ctx, newVersion);
		return newVersion.definitionHash;
	}


	@Override protected void dispatchPatch(RESTRequest request)
	{
		// The audit is attached to the request before any work starts, so rejected patches are
		// also recorded with the failure text.
		Audit audit = new Audit(String.format("Updated project '%s'", module.name.value), String.format("Cannot update project '%s'", module.name.value), AuditObjectType.PROJECT, AuditOperation.UPDATE);
		audit.setObjectID(module.id);
		request.setAudit(audit);

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		try
		{
			// Holds only the id at first; fields are filled only for properties present in the
			// patch, before the single updateModule call.
			Module updateModule = new Module(module.id);

			JSONObject patchJ = request.getRequestObject(DESCRIPTOR);

			// For a rename, new project names must be unique in Hub's project space across
			// all modules and web projects.
			if (patchJ.has(PROP_NAME))
			{
				String newName = patchJ.getString(PROP_NAME);
				// Validation runs even when the name is unchanged, so an existing invalid name
				// cannot be re-sent as is.
				validateProjectName(request, newName);

				// Only act if the name actually changes
				if (!module.name.value.equals(newName))
				{
					// Names that differ by case only are allowed without a conflict check.
					if (!module.name.value.equalsIgnoreCase(newName))
					{
						// Not a case only change; check if the name is free
						final ProjectService p = ServiceLocator.getInstance().getProjectService();
						// Both lookups use the internal system context, so names the caller cannot
						// see still count as taken, across modules and web projects.
						if (moduleService.findModule(PermissionContext.getInternalSystemPermissionContext(), newName) != null
							|| p.findProjectByName(newName, PermissionContext.getInternalSystemPermissionContext()) != null)    // Web projects check
						{
							throw new RESTConflictException(request.localize(new LocalizableMessage("A policy modeling or module type project with that name already exists.")));
						}
					}

					// The audit records a name only on a real change; a case-only rename such as
					// "Loan" to "LOAN" skips the conflict check but is still audited.
					audit.addDetail(PROP_NAME, newName);
				}

				// Set even when the name is identical, so updateModule always receives the name
				// that was sent.
				updateModule.name = new Optional<>(newName);
			}

			if (patchJ.has(PROP_WORKSPACE))
			{
				String workspace = patchJ.getString(PROP_WORKSPACE);
				// The workspace must exactly match an existing collection name; the lookup is a
				// case-sensitive HashSet.
				if (!getAllWorkspaceNames().contains(workspace))
					throw new RESTBadRequestException(request.localize(new LocalizableMessage("The specified workspace does not exist")));

				updateModule.workspace = workspace;
				audit.addDetail(PROP_WORKSPACE, updateModule.workspace);
			}

			if (patchJ.has(PROP_TRANSACTION))
			{
				JSONObject transaction = patchJ.getJSONObject(PROP_TRANSACTION);
				// The raw transaction is audited before it is applied, so a failed application is
				// logged with its input.
				audit.addDetail(PROP_TRANSACTION, transaction);

				// Runs before updateModule, so a hash conflict or kind error here stops the name
				// and workspace changes from being saved.
				updatedDefinitionHash =
						applyPatchTransaction(
								transaction,
								module,
								ctx,
								moduleService);
			}

			moduleService.updateModule(ctx, updateModule);

			audit.setSuccess();

			// We need a refresh of the web project in order to return proper data
			module = moduleService.getModule(ctx, module.id);
			// The module is reloaded first so that GET writes the saved name and workspace, along
			// with updatedDefinitionHash.
			dispatchGet(request);
		}
		catch (Exception ex)
		{
			audit.setFail(ex);
			// Any failure marks the audit as failed and is converted to the matching REST error.
			throw request.getRESTException(ex);
		}
	}


	@Override protected void dispatchDelete(RESTRequest request)
	{
		Audit audit = new Audit(String.format("Deleted project '%s'", module.name.value), String.format("Cannot delete project '%s'", module.name.value), AuditObjectType.PROJECT, AuditOperation.DELETE);
		audit.setObjectID(module.id);
		request.setAudit(audit);

		PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		try
		{
			// Deletion is by the current name, not by id.
			moduleService.deleteModuleByName(ctx, module.name.value);

			// No data to return
			request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);

			audit.setSuccess();
		}
		catch (ProjectDeploymentReferencesException ex)
		{
			// A project still referenced by deployments is reported as a REST conflict
			audit.setFail(ex);
			// Builds a list of quoted names separated by commas, e.g. "Prod", "Test", for the 409
			// message.
			StringBuilder deploymentNames = new StringBuilder();
			boolean first = true;
			for (Deployment d: ex.getDeployments())
			{
				if(first)
					first = false;
				else
					deploymentNames.append(", ");

				deploymentNames.append('"');
				deploymentNames.append(d.getName());
				deploymentNames.append('"');
			}
			throw new RESTConflictException(request.localize(new LocalizableMessage("The project cannot be deleted because it is deployed to {0}.", new Object[]{deploymentNames.toString()})));
		}
		catch (Exception ex)
		{
			audit.setFail(ex);
			throw request.getRESTException(ex);
		}
	}

	/**
	 * Gets a list of all existing workspace names.
	 * @return Workspaces A list of existing workspace names
	 * @throws HubRuntimeException If an error occurs getting the workspaces
	 */
	static Set<String> getAllWorkspaceNames() throws HubRuntimeException {
		try
		{
			HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();

			// Read with the internal system context so that workspace checks do not depend on what
			// the caller may see.
			List<HubCollection> allCollections = collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
			Set<String> workspaceSet = new HashSet<>(allCollections.size());
			for (HubCollection c : allCollections)
				workspaceSet.add(c.getName());
			return workspaceSet;
		}
		catch (HubPermissionException e)
		{
			// The checked permission exception is wrapped, so callers such as dispatchPatch handle
			// it like any other runtime failure.
			throw new HubRuntimeException("Error getting all collections", e);	
		}
	}
}
