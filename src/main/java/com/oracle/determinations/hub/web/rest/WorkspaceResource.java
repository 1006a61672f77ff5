/*
 * Serves one hub workspace over REST, answering GET, PATCH and DELETE. GET reads each declared
 * property from the held HubCollection and WorkspaceUserRoles through getPropertyValue and
 * hideProperty. PATCH works through the request objects in order. Channel settings go straight to
 * the deployment service, while name, description and users are gathered and sent in one
 * collection-service edit. The workspace is then fetched again and rendered through dispatchGet.
 * DELETE checks permission and refuses with a conflict while deployments or projects remain. Both
 * PATCH and DELETE record audits on the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the REST support for a workspace. Is responsible for obtaining the
 * details of a workspace, updating the properties of a workspace and deleting a workspace.
 */
public class WorkspaceResource extends SingularResource {

    private static final String WORKSPACE_DESCRIPTION = "A Intelligent Advisor Hub workspace";

    // Workspace resource name:

    static final String WORKSPACE = "workspace";

    // Workspace properties:

    static final String NAME = "name";
    /**
     * These names are both descriptor property names and the JSON keys read in dispatchPatch. As
     * compile-time constants they also serve as switch labels in getPropertyValue and
     * hideProperty.
     */
    static final String DESCRIPTION = "description";
    static final String LOCK_CHANNELS = "lockChannels";
    static final String DEFAULT_CHANNELS = "defaultChannels";

    /**
     * Each element of the users array is an object with a userName string and a roles string
     * array; parseUserRoles reads that shape and getEnvironmentUsers writes it.
     */
    static final String USERS = "users";
    static final String USER_NAME = "userName";
    static final String ROLES = "roles";

    /** The workspace. */
    private HubCollection workspace;

    /** User roles associated with this workspace. */
    private WorkspaceUserRoles workspaceUserRoles;

    /** The requested API version */
    private final APIVersion apiVersion;

    /** Deployment service. */
    DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
    /** Collection service. */
    HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();

    /**
     * Response codes for the methods supported by a workspace.
     */
    static final Map<RESTRequest.Method, Map<String, String>> RESPONSES = ResponseUtils.defaultCollectionItemResponseMethods()
                    .addResponseCodes(RESTRequest.Method.GET, new int[]{410})
                    .addResponseCodes(RESTRequest.Method.PATCH, new int[]{409, 410})
                    .addResponseCodes(RESTRequest.Method.DELETE, new int[]{409, 410}).build();

    /** The cached resource descriptor for this type of resource. */
    public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE =
                    new CachedFactory<APIVersion, SingularResourceDescriptor>() {
                        // CachedFactory calls create for an API version it has no descriptor for.
                        // The nested deployments descriptor is taken for that same version, so
                        // descriptors differ per version.
                        @Override
                        public SingularResourceDescriptor create(APIVersion apiVersion) {
                            // Only GET, PATCH and DELETE are accepted on a workspace; RESPONSES
                            // adds the gone and conflict codes those methods can return.
                            final SingularResourceDescriptor DESCRIPTOR =
                                            new SingularResourceDescriptor(WORKSPACE, WORKSPACE, WORKSPACE_DESCRIPTION,
                                                            null, null, NAME,
                                                            EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PATCH,
                                                                            RESTRequest.Method.DELETE),
                                                            RESPONSES);

                            // Name starts out Required here, but the per-method settings near the
                            // end of create make it required only for POST and PUT and optional
                            // for PATCH.
                            final Property NAME_PROPERTY =
                                            DESCRIPTOR.addBasicProperty(NAME, Property.Type.STRING,
                                                            "The name of the workspace", Property.PropertyAttribute.Required);

                            final Property DESCRIPTION_PROPERTY =
                                            DESCRIPTOR.addBasicProperty(DESCRIPTION, Property.Type.STRING,
                                                    "The description of the workspace", Property.PropertyAttribute.Optional);


                            // Exposed as the negation of the workspace's defaultsCanOverride flag;
                            // see getPropertyValue and dispatchPatch.
                            final Property LOCK_CHANNELS_PROPERTY =
                                    DESCRIPTOR.addBasicProperty(LOCK_CHANNELS, Property.Type.BOOLEAN,
                                            "Lock channels for existing deployments", Property.PropertyAttribute.Optional);

                            // The listed values are API channel names that DeploymentResource maps
                            // to and from DeploymentChannel values for the requested version.
                            final Property DEFAULT_CHANNELS_PROPERTY =
                                    DESCRIPTOR.addBasicArrayProperty(DEFAULT_CHANNELS, Property.Type.STRING,
                                            "Default channels for new deployments", Property.PropertyAttribute.Optional,
                                            Arrays.asList("interview", "webserviceAssess", "webserviceInterview", "embedjs",
                                                    "mobile"));

                            // Add a property for the list of users and their permissions

                            ObjectArrayProperty userProp = DESCRIPTOR.addObjectArrayProperty(USERS,
                                    "The list of users that have roles in the workspace.", "user",
                                    "An Intelligent Advisor Hub user",
                                    Property.PropertyAttribute.Optional);
                            // Describes a single element of the users array, to which the userName
                            // and roles properties below are attached.
                            ObjectProperty user = userProp.getObjectProperty();
                            Property userNameProp = user.addBasicProperty(USER_NAME, Property.Type.STRING, "The user", Property.PropertyAttribute.Required);
                            // Role values are display texts; parseUserRoles turns them back into
                            // internal role names with Role.getRoleFromDisplayText.
                            Property userRolesProp = user.addBasicArrayProperty(ROLES, Property.Type.STRING,
                                    "The list of roles that the user has in the workspace.",
                                    Property.PropertyAttribute.Required,
                                    Arrays.asList("Deploy Admin", "Policy Author", "Mobile User"));
                            // User name and roles are required for PATCH, POST and PUT
                            user.setRequiredProperty(userNameProp,
                                    new RESTRequest.Method[]{ RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT });
                            user.setRequiredProperty(userRolesProp,
                                    new RESTRequest.Method[]{ RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT });


                            // The deployments property embeds the deployments descriptor of the
                            // same API version and is read-only, so PATCH bodies never set it.
                            DESCRIPTOR.addResourceProperty("deployments",
                                            DeploymentsResource.DESCRIPTOR_CACHE.get(apiVersion), Property.PropertyAttribute.ReadOnly);
                            // Name is required for POST and PUT, optional for PATCH
                            DESCRIPTOR.setRequiredProperty(NAME_PROPERTY,
                                            new RESTRequest.Method[] {RESTRequest.Method.POST, RESTRequest.Method.PUT});
                            // With name optional for PATCH, dispatchPatch keeps the current name
                            // whenever a patch object omits it.
                            DESCRIPTOR.setOptionalProperty(NAME_PROPERTY, new RESTRequest.Method[] {RESTRequest.Method.PATCH});
                            // Description, lock flag, default channels and users are optional for
                            // every write method; any of them omitted leaves the stored value
                            // untouched on PATCH.
                            DESCRIPTOR.setOptionalProperty(DESCRIPTION_PROPERTY, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT});
                            DESCRIPTOR.setOptionalProperty(LOCK_CHANNELS_PROPERTY, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT});
                            DESCRIPTOR.setOptionalProperty(DEFAULT_CHANNELS_PROPERTY, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT});
                            DESCRIPTOR.setOptionalProperty(userProp, new RESTRequest.Method[] {RESTRequest.Method.PATCH, RESTRequest.Method.POST, RESTRequest.Method.PUT});
                            return DESCRIPTOR;
                        }
                    };

    /**
     * Constructor
     * 
     * @param instName The workspace instance name
     * @param parent The parent resource
     * @param workspace The workspace
     * @param workspaceUserRoles Workspace user roles
     * @param apiVersion the client requested API version
     */
    WorkspaceResource(final String instName, final Resource parent, final HubCollection workspace,
                      final WorkspaceUserRoles workspaceUserRoles, final APIVersion apiVersion) {
        // The workspace and role lookup passed here are the state every GET reads; dispatchPatch
        // replaces both after a successful edit.
        super(instName, parent);
        this.workspace = workspace;
        this.workspaceUserRoles = workspaceUserRoles;
        this.apiVersion = apiVersion;
    }

    /** Gets the resource descriptor for this type of resource. */
    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        // Looks up, or builds once, the descriptor for the version this resource was created with.
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    /** Gets the users associated with this workspace. */
    private ObjectValue[] getEnvironmentUsers(final RESTRequest request) {
        // Builds one object per user holding roles in this workspace, keyed by workspace id. A
        // workspace with no users yields an empty array, not null.
        ArrayList<ObjectValue> result = new ArrayList<>();
        for (String user: workspaceUserRoles.getUsersForWorkspace(workspace.getId())) {
            ObjectValue obj = new ObjectValue();
            obj.addValue(USER_NAME, user);
            ArrayList<String> roles = new ArrayList<>();
            for (String role: workspaceUserRoles.getRolesForWorkspaceUser(workspace.getId(), user)) {
                // Stored roles are internal names; they are shown as display text, the reverse of
                // the conversion in parseUserRoles.
                roles.add(Role.getDisplayText(role));
            }
            obj.addValue(ROLES, roles.toArray());
            result.add(obj);
        }
        return result.toArray(new ObjectValue[result.size()]);
    }

    /** Gets the default channels for the workspace as strings. */
    private String[] getDefaultChannels(final RESTRequest request) throws HubPermissionException, HubRuntimeException {
        // Converts the workspace's stored DeploymentChannel set into the channel names used by the
        // requested API version.
        EnumSet<DeploymentChannel> channels = workspace.getDefaultChannels();
        ArrayList<String> result = new ArrayList<>();
        for (DeploymentChannel channel: channels) {
            // Channels that have no name in the requested API version are skipped rather than causing an error.
            if (DeploymentResource.getChannelName(apiVersion, channel) != null) {
                // Only channels that have a name in this version reach the result, so the array
                // can be shorter than the stored set.
                result.add(DeploymentResource.getChannelName(apiVersion, channel));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /** @see com.oracle.determinations.web.rest.SingularResource#getPropertyValue(Property, RESTRequest) */
    @Override
    protected Object getPropertyValue(final Property property, RESTRequest request) {
        // Each property name is resolved against the held workspace; a name with no case, such as
        // deployments, yields null here.
        Object value;
        try {
            switch (property.getName()) {
                case NAME:
                    value = workspace.getName();
                    break;
                case DESCRIPTION:
                    value = workspace.getDescription();
                    break;
                case USERS:
                    value = getEnvironmentUsers(request);
                    break;
                case LOCK_CHANNELS:
                    // The API reports a lock, while the workspace stores whether defaults may be
                    // overridden. A workspace that allows overrides therefore shows lockChannels
                    // false.
                    value = !workspace.defaultsCanOverride();
                    break;
                case DEFAULT_CHANNELS:
                    value = getDefaultChannels(request);
                    break;
                default:
                    value = null;
                    break;
            }
        }
        catch (HubPermissionException | HubRuntimeException ex) {
            // Every permission or hub runtime failure while reading is reported as forbidden, with
            // the localized exception message embedded.
            throw new RESTForbiddenException(request.localize(new LocalizableMessage("Error getting workspace details: {0}", OPAHubRESTServlet.localizeExceptionMessage(request, ex))));
        }
        return value;
    }

    /**
     * This is an override to Resource to allow properties to be hidden when required. The description is hidden
     * when the workspace has none.
     */
    @Override
    protected boolean hideProperty(Property property) {
        String propertyName = property.getName();

        // Only description can be hidden, and only when the workspace has no description; every
        // other property is always shown.
        switch (propertyName) {
            case DESCRIPTION:
                return workspace.getDescription() == null;
            default:
                return false;
        }
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        // Returns null for every sub-resource name requested.
        return null;
    }

    /**
     * Given the request, get the user roles from the "users" property in the JSON request.
     *
     * @param request The request from which to get the user roles.
     * @return The user roles, or null if the request has no "users" property
     */
    static Map<String, List<String>> parseUserRoles(JSONObject request) {
        // Returning null when the key is absent lets dispatchPatch tell "users not given" from an
        // empty array. An empty array produces an empty map, which is still passed to
        // editCollection.
        JSONArray envUsers = request.optJSONArray(USERS);

        if (envUsers == null) {
            return null;
        } else {
            Map<String, List<String>> userRoles = new HashMap<>();
            for (Object obj: envUsers) {
                // Each array element is cast to JSONObject, and userName and roles are read with
                // the get methods rather than the opt ones.
                JSONObject envUser = (JSONObject) obj;
                String userName = envUser.getString(USER_NAME);
                JSONArray envUserRoles = envUser.getJSONArray(ROLES);
                ArrayList<String> roles = new ArrayList<>();
                for (int ridx = 0; ridx < envUserRoles.length(); ridx++) {
                    // Get the internal role name from the display text, which may be localized
                    roles.add(Role.getRoleFromDisplayText(envUserRoles.getString(ridx)));
                }
                // A user name listed twice keeps only the roles of its last occurrence, since the
                // map put replaces the earlier entry.
                userRoles.put(userName, roles);
            }
            return userRoles;
        }
    }

    /**
     * Parses the default channels from the request data, rejecting unknown channels. Defaults to the interview
     * channel when none are given.
     */
    static EnumSet<DeploymentChannel> parseDefaultChannels(JSONObject data, RESTRequest request, APIVersion apiVersion) {
        // Parses the channel names in the defaultChannels array into a set, or falls back to the
        // interview channel alone when the key is absent.
        EnumSet<DeploymentChannel> defaultChannels;
        if (data.has(DEFAULT_CHANNELS)) {
            defaultChannels = EnumSet.noneOf(DeploymentChannel.class);
            JSONArray channels = data.getJSONArray(DEFAULT_CHANNELS);
            for (Object channel: channels) {
                String serviceName = (String) channel;
                // parseChannel adds the matching channel to the set and returns false for a name
                // it does not know. For example, ["interview","bogus"] fails with a bad request
                // naming "bogus". Repeated names collapse, since the result is an EnumSet.
                if (!DeploymentResource.parseChannel(apiVersion, serviceName, defaultChannels)) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Service '{0}' is not an expected service", serviceName)));
                }
            }
        } else {
            // dispatchPatch calls this only when defaultChannels is present, so this fallback is
            // reached only through other callers.
            defaultChannels = EnumSet.of(DeploymentChannel.INTERVIEW);
        }
        return defaultChannels;
    }

    /** Patch this workspace with new properties. */
    @Override
    protected void dispatchPatch(RESTRequest request) {
        // The caller's permission context is used for every service call in the patch, so each
        // edit is checked against that caller.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        // Starting from the stored values means a patch object that omits name or description
        // leaves them unchanged in editCollection.
        String name = workspace.getName();
        String description = workspace.getDescription();
        Map<String, List<String>> userRoles = null;
        // The audit list is attached to the request before any work, so failures thrown below are
        // still recorded against the request.
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit(String.format("Updated workspace '%s'", workspace.getName()),
                                           String.format("Cannot update workspace '%s'", workspace.getName()),
                                           AuditObjectType.COLLECTION,
                                           AuditOperation.UPDATE));
        audit.setObjectID(workspace.getId());
        audit.setAuthentication(ctx);

        // Name and description carry over between request objects, with later objects winning.
        // userRoles is reassigned by each object, so only the last one's users count, and one
        // without users sets it back to null.
        for (JSONObject patch: request.getRequestObjects(getResourceDescriptor())) {
            audit.overrideDetails(patch);
            if (patch.has(NAME)) {
                name = patch.getString(NAME);
            }
            if (patch.has(DESCRIPTION)) {
                description = patch.getString(DESCRIPTION);
            }
            userRoles = parseUserRoles(patch);
            try {
                // Channel settings are written right away, per object, and before the collection
                // edit, so they persist even if editCollection later fails.
                if (patch.has(LOCK_CHANNELS) || patch.has(DEFAULT_CHANNELS)) {
                    // Whichever of the two values the patch omits is read back from the deployment
                    // service using the stored name. For example, {"lockChannels":true} keeps the
                    // current channels and turns overrides off.
                    final boolean lockChannels = patch.has(LOCK_CHANNELS) ?
                            patch.getBoolean(LOCK_CHANNELS) : !deploymentService.allowChannelOverrides(workspace.getName(), ctx);
                    final EnumSet<DeploymentChannel> defaultChannels = patch.has(DEFAULT_CHANNELS) ?
                            parseDefaultChannels(patch, request, apiVersion) : deploymentService.getDeploymentChannelsForCollection(workspace.getName(), ctx);

                    // The service takes an "allow overrides" flag, hence the negated lock value.
                    deploymentService.setDeploymentChannelsForCollection(workspace.getName(), defaultChannels, !lockChannels, ctx);
                }
            }
            catch (HubPermissionException | HubRuntimeException ex) {
                // At this point the current audit is still the update audit, so the failure is
                // recorded against the update.
                audits.current().setFail(ex.getMessage());
                throw request.getRESTException(ex);
            }
        }
        // Passing no role map keeps existing user roles; passing a map, even an empty one,
        // replaces them.
        try {
            // Update the workspace
            if (userRoles != null) {
                collectionService.editCollection(workspace.getId(), name, description, userRoles, ctx);
            } else {
                collectionService.editCollection(workspace.getId(), name, description, ctx);
            }
            // Now fetch the modified workspace:
            audits.add(new Audit("", String.format("Cannot read updated workspace '%s'", name), AuditObjectType.COLLECTION, AuditOperation.READ));
            // Refreshing both fields makes the dispatchGet below render the stored state after the
            // edit, not the values held before it.
            workspace = collectionService.getCollectionById(workspace.getId(), ctx);
            workspaceUserRoles = collectionService.getWorkspaceUserRoles();
            // Finalise the patch by executing the standard dispatchGet request.
            dispatchGet(request);

            // The update audit is marked successful only after the updated workspace has been read
            // and rendered.
            audit.setSuccess();
        }
        catch (HubPermissionException | HubRuntimeException ex) {
            audits.current().setFail(ex.getMessage());
            throw request.getRESTException(ex);
        }
    }

    /** Delete the workspace if there are no deployments or projects in the workspace. */
    @Override
    protected void dispatchDelete(final RESTRequest request) {
        // Delete runs under the caller's context, while the emptiness checks below use the
        // internal system context.
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

        Audit audit = new Audit(String.format("Deleted workspace '%s'", workspace.getName()),
                                String.format("Cannot delete workspace '%s'",workspace.getName()),
                                AuditObjectType.COLLECTION,
                                AuditOperation.DELETE);
        audit.setAuthentication(ctx);
        // The audit is registered on the request first so that every later exit, including the
        // conflict, is recorded.
        request.setAudit(audit);
        try {
            audit.setObjectID(workspace.getId());
            // Requires the collection-delete permission before anything is inspected; a refusal
            // surfaces as a HubPermissionException handled at the end.
            ServiceLocator.getInstance().getPermissionService().assertPermission(ctx, SecuredOperation.DELETE_COLLECTION);
            // Before deleting the workspace, make sure it has no deployments and no projects; if it does, throw a 409.
            // The checks use the internal system context so they see all deployments and projects.
            boolean hasDeployments = collectionService.getDeploymentNamesByCollection(
                    Arrays.asList(workspace.getName()), PermissionContext.getInternalSystemPermissionContext()).get(workspace.getName()).size() > 0;
            // Each lookup returns a map keyed by workspace name, and the entry for this workspace
            // is read directly to test whether its list is non-empty.
            boolean hasProjects = collectionService.getProjectNamesByCollection(
                    Arrays.asList(workspace.getName()), PermissionContext.getInternalSystemPermissionContext()).get(workspace.getName()).size() > 0;

            // The message names whichever of deployments and projects are present, in the
            // request's locale, and the delete is refused with a conflict.
            if (hasDeployments || hasProjects) {
                LocalizableMessage targetMsg;
                if (hasDeployments && hasProjects) {
                    targetMsg = new LocalizableMessage("deployments and projects");
                }
                else if (hasDeployments) {
                    targetMsg = new LocalizableMessage("deployments");
                }
                else {
                    targetMsg = new LocalizableMessage("projects");
                }

                String targetString = request.localize(targetMsg);
                String message = request.localize(
                        new LocalizableMessage("Workspace could not be deleted as it contains one or more {0}.", targetString));
                audit.setFail(message);
                throw request.getRESTException(new RESTConflictException(message));
            }
            // Deletion identifies the workspace by both name and id and runs with the caller's
            // permission context.
            collectionService.deleteCollection(workspace.getName(), workspace.getId(), ctx);
            audit.setSuccess();
            // Success returns an empty body with the deleted status code rather than re-rendering
            // the workspace.
            request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
        } catch (HubPermissionException e) {
            // A permission failure records the exception itself in the audit, while a runtime
            // failure below records only its message.
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (HubRuntimeException e) {
            audit.setFail(e.getMessage());
            throw request.getRESTException(e);
        }
    }
}
