package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns authentication details about a particular user or api client, or all
 * users and api clients. For all users and api clients the details are
 * returned in the Users property.
 *
 * Example requests: { "Identifier": "&lt;identifier&gt;" } Or to read all users
 * and api clients: { "ApiClients": true, //optional "Users": true, //optional
 * "IncludeDisabled": true, //optional "AllCollections": true //optional (will
 * return AllCollections property) }
 */
public final class JsonAuthGet extends JsonAction {
    //CHECKSTYLE:OFF
    private static final Logger log = LogManager.getLogger(JsonAuthGet.class);
    //CHECKSTYLE:ON
    public static final String URI = "/auth/get";
    /**
     * Shared by every path of submit; its messages and object type are replaced below once the
     * request shows whether one user, one API client or a list is being read.
     */
    private final Audit audit = new Audit("Read user or API client", "Cannot read user or API client",
            AuditObjectType.USER, AuditOperation.READ);

    /**
     * Default Constructor. Sets the audit for the Json action.
     */
    public JsonAuthGet() {
        super();

        setAudit(audit);
    }

    /**
     * Main submit method
     *
     * @throws ServletException
     *             Standard servlet exception
     * @throws IOException
     *             Standard IO Exception
     */
    @Override
    public void submit() throws ServletException, IOException {
        AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
        // No identifier is known yet, so this context has none. It is rebuilt with the identifier
        // before any per-entity permission check.
        PermissionContext ctx = new PermissionContext(auth, null);
        audit.setAuthentication(ctx);

        HttpServletResponse response = getResponse();
        // Identifier of the user or API client supplied by the caller, if any
        String identifier = null;

        // Disabled entries are listed unless the caller sends IncludeDisabled false. The other
        // flags stay off unless requested.
        boolean includeDisabled = true;
        boolean allCollections = false;
        boolean includeApiClient = false;
        boolean includeUsers = false;

        try {
            assertLoggedIn(ctx);

            if (isJSONPost()) {
                JSONObject requestData = getRequestData();
                if (requestData.has("Identifier")) {
                    identifier = requestData.getString("Identifier");
                }
                if (requestData.has("ApiClients")) {
                    includeApiClient = requestData.getBoolean("ApiClients");
                }
                if (requestData.has("Users")) {
                    includeUsers = requestData.getBoolean("Users");
                }
                if (requestData.has("IncludeDisabled")) {
                    includeDisabled = requestData.getBoolean("IncludeDisabled");
                }
                if (requestData.has("AllCollections")) {
                    allCollections = requestData.getBoolean("AllCollections");
                }
            } else {
                // Only ApiClients and Users are read from request parameters. A non-JSON request
                // therefore never supplies an Identifier, always lists, always includes disabled
                // entries and never returns AllCollections. A missing parameter or any value but a
                // case-insensitive "true" gives false.
                includeApiClient = getRequest().getParameter("ApiClients") != null
                        && Boolean.parseBoolean(getRequest().getParameter("ApiClients"));
                includeUsers = getRequest().getParameter("Users") != null
                        && Boolean.parseBoolean(getRequest().getParameter("Users"));
            }

            HubFeatureSet featureSet = ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
            boolean locallyManagedUsers = !ServiceLocator.getInstance().getIdentityManagementService()
                    .isExternallyManagedIdentity();
            // Display the Mobile option if that feature is enabled
            boolean mobileEnabled = featureSet.isEnabledMobile();
            // Display the Chat option if that feature is enabled
            boolean chatServiceEnabled = featureSet.isEnabledChatService();

            SecuredOperation op = null;

            if (identifier != null) {
                // This only picks the audit wording and object type. Which lookup runs is decided
                // by the ApiClients flag further down.
                boolean isUser = Audit.isUser(identifier);

                // For audit log, customise the audit message too now we know
                // the username or API client
                if (isUser) {
                    audit.overrideMessages(
                            String.format("Read user '%s'", identifier),
                            String.format("Cannot read user '%s'", identifier),
                            AuditObjectType.USER);
                } else {
                    audit.overrideMessages(
                            String.format("Read API client '%s'", identifier),
                            String.format("Cannot read API client '%s'", identifier),
                            AuditObjectType.API_CLIENT);
                }

                // new PermissionContext with username
                ctx = new PermissionContext(auth, identifier);

                // if an admin, check that user can see it, else make sure the
                // caller is themselves
                if (auth.isAdmin()) {
                    // The chosen operation also limits the collection names gathered below, so an
                    // admin and a self-viewer can get different CollectionRoles lists.
                    op = SecuredOperation.VIEW_USER_DETAILS;
                    if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
                        throw new HubPermissionException(
                                new LocalizableMessage("You do not have permission to view the user '{0}'.",
                                        identifier));
                    }
                } else {
                    op = SecuredOperation.SELF_VIEW_DETAILS;
                    if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op)) {
                        throw new HubPermissionException(
                                new LocalizableMessage("You do not have permission to view the user '{0}'.",
                                        identifier));
                    }
                }

                // Collect the collection names available to the caller for
                // this operation
                Set<String> collectionNames = getAllCollections(ctx, op);

                // Retrieve the relevant details about the user or api client
                AuthenticationEntity authEntity;

                // With ApiClients true the identifier is looked up only as an API client;
                // otherwise only as a user.
                if (includeApiClient) {
                    authEntity = ServiceLocator.getInstance().getUserService().getApiClientByIdentifier(identifier);
                } else {
                    authEntity = ServiceLocator.getInstance().getUserService().getUser(identifier, ctx);
                }

                // For audit log, set the objectID once we know it for sure
                if (authEntity != null) {
                    // A null result leaves the object ID unset. The response then holds no entity
                    // fields, only AllCollections if requested, and the audit is still marked
                    // successful.
                    audit.setObjectID(authEntity.getId());
                }

                TimeZone tz = WebUtil.getTimezone(getRequest());
                Locale locale = WebUtil.getLocale(getRequest());

                // Output starts only after the permission checks, so a refused request has written
                // nothing before the permission handler runs.
                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                    writer.object();
                    toJson(writer, authEntity, tz, locale, collectionNames,
                            locallyManagedUsers, mobileEnabled, chatServiceEnabled);
                    // If AllCollections property provided then return that too
                    if (allCollections) {
                        writer.key("AllCollections").array().values(collectionNames).endArray();
                    }

                    writer.endObject();
                }

                audit.setSuccess();
            } else {
                op = SecuredOperation.LIST_USERS;

                // Collect the collection names available to the caller for
                // listing users
                Set<String> collectionNames = getAllCollections(ctx, op);

                // Retrieve the relevant details for the users and api clients,
                // based on what we were asked for
                List<AuthenticationEntity> authEntities;

                // Users only matters together with ApiClients. When neither flag is set, or only
                // Users is set, the final branch lists users.
                if (includeApiClient && includeUsers) {
                    audit.overrideMessages(
                            "Read all users and API clients",
                            "Cannot read users and API clients");

                    authEntities = ServiceLocator.getInstance().getUserService().getAuthEntitiesAll(includeDisabled, true, ctx);
                } else if (includeApiClient) {
                    audit.overrideMessages(
                            "Read all API clients",
                            "Cannot read API clients",
                            AuditObjectType.API_CLIENT);
                    List<ApiClient> clients = ServiceLocator.getInstance().getUserService().getApiClientAll(includeDisabled, ctx);
                    // The copy through an array widens List<ApiClient> to
                    // List<AuthenticationEntity>. The result from Arrays.asList is fixed-size.
                    authEntities = Arrays.asList(clients.toArray(new AuthenticationEntity[clients.size()]));
                } else {
                    audit.overrideMessages(
                            "Read all users",
                            "Cannot read all users",
                            AuditObjectType.USER);
                    List<User> users = ServiceLocator.getInstance().getUserService().getUserAll(includeDisabled, ctx);
                    authEntities = Arrays.asList(users.toArray(new AuthenticationEntity[users.size()]));
                }

                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                    writer.object();
                    toJson(writer, authEntities, collectionNames, locallyManagedUsers, mobileEnabled,
                            chatServiceEnabled);
                    // If AllCollections property provided then return that too
                    if (allCollections) {
                        writer.key("AllCollections").array().values(collectionNames).endArray();
                    }

                    writer.endObject();
                }

                audit.setSuccess();
            }
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            log.error("Failed to retrieve user list", ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

    /**
     * Write the details of multiple authentication entities (users, api clients
     * or a combination)
     */
    private void toJson(JSONWriter writer, List<AuthenticationEntity> auth,
            Set<String> collectionNames, boolean locallyManagedUsers,
            boolean mobileEnabled, boolean chatServiceEnabled) {
        // Format dates using the timezone and locale of the request
        TimeZone tz = WebUtil.getTimezone(getRequest());
        // Read once per list, not once per entry, and passed to each single-entity write.
        Locale locale = WebUtil.getLocale(getRequest());

        // A null list writes no Users key at all. An empty list writes an empty array.
        if (auth != null) {
            writer.key("Users");
            writer.array();

            for (int i = 0; i < auth.size(); i++) {
                AuthenticationEntity u = auth.get(i);

                writer.object();
                // Index is the position in the list as returned by the service, starting at 0.
                writer.key("Index").value(i);

                toJson(writer, u, tz, locale, collectionNames, locallyManagedUsers, mobileEnabled, chatServiceEnabled);

                writer.endObject();
            }

            writer.endArray();
        }
    }

    /**
     * Get the collections available to the caller for a new object with the
     * specified operation.
     */
    private static Set<String> getAllCollections(PermissionContext ctx, SecuredOperation op) throws HubPermissionException, HubRuntimeException {
        return ServiceLocator.getInstance().getUserService().getCollectionsForNewObject(op, ctx);
    }

    /**
     * Write the details of a single AuthenticationEntity-based object. The
     * object can be a user or an API client.
     */
    private void toJson(JSONWriter writer, AuthenticationEntity auth, TimeZone tz, Locale locale,
            Set<String> collectionNames,
            boolean locallyManagedUsers,
            boolean mobileEnabled,
            boolean chatServiceEnabled) {
        if (auth != null) {
            writer.key("UserId").value(auth.getId());
            writer.key("Identifier").value(auth.getIdentifier());
            writer.key("Status").value(auth.getStatus());

            // API permission is only reported for locally managed users or
            // for API clients
            writer.key("ApiPermission").value(((locallyManagedUsers || !auth.isUser()) && auth.getPermissions().getCollectionsForRole("Web Service API").size() > 0));
            writer.key("HubAdmin").value(auth.isHubAdmin());
            if (locallyManagedUsers || !auth.isUser()) {
                writer.key("DeterminationsAPI").value(auth.getPermissions().hasRole("Web Service API"));
            }
            writer.key("Enabled").value(auth.isEnabled());
            writer.key("Locked").value(auth.isLocked());
            // Any positive type is reported as an API client. Only type 1 sets ApiClientPassword.
            writer.key("ApiClient").value(auth.getType() > 0);
            writer.key("ApiClientPassword").value(auth.getType() == AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD);

            Date lastLogin = auth.getLastLogin();
            if (lastLogin != null) {
                writer.key("LastLoggedIn").value(localize(DateUtil.formatFriendlyDate(lastLogin, tz, locale)));
                // Epoch milliseconds, so clients can sort without parsing the localized text. An
                // entity that never logged in gets 0 and sorts before all others in ascending
                // order.
                writer.key("LastLoggedInOrder").value(lastLogin.getTime());
            } else {
                // No last login, but it must still be orderable
                writer.key("LastLoggedInOrder").value(0L);
            }

            // Add user-specific information
            if (auth instanceof User) {
                User u = (User) auth;
                writer.key("FullName").value(u.getFullName());
                writer.key("Email").value(u.getEmail());
            }

            // CollectionRoles - List of collections with name and index in
            // the array, and the roles assigned for each collection.
            Set<String> collectionSet = auth.getPermissions().getCollectionsSet();

            writer.key("CollectionRoles");
            writer.array();

            int idx = 0;
            // The caller's collections drive this loop, not the entity's. Collections the entity
            // holds outside that set do not appear here, but CollectionNames below joins the
            // entity's full set. Index counts from 0 in iteration order.
            for (String collName : collectionNames) {
                writer.object();
                writer.key("Index").value(idx++);

                writer.key("Name").value(collName);
                writer.key("Roles");
                writer.array();

                if (collectionSet.contains(collName)) {
                    Set<String> roleNames = auth.getPermissions().getRolesForCollection(collName);
                    if (!mobileEnabled) {
                        // Chat Service is not filtered here, only in RoleCollections.
                        roleNames.remove("Mobile User");
                    }
                    writer.values(roleNames);
                }

                writer.endArray();
                writer.endObject();
            }
            writer.endArray();
            writer.key("CollectionNames").value(StringUtils.join(collectionSet, ", "));

            // RoleCollections - List of role details for a user with name and
            // array of collections they have that role for.
            Set<String> roleSet = auth.getPermissions().getRoleSet();

            writer.key("RoleCollections");
            writer.array();

            // Hub Admin and the API role are written first as pseudo-roles with empty Collections
            // arrays.
            if (auth.isHubAdmin()) {
                writer.object();
                writer.key("Name").value("Hub Admin");
                writer.key("Text").value(Role.getDisplayText("Hub Manager"));
                writer.key("Collections");
                writer.array();
                writer.endArray();
                writer.endObject();
            }

            if ((locallyManagedUsers || !auth.isUser()) && auth.getPermissions().hasRole("Web Service API")) {
                writer.object();
                writer.key("Name").value("Web Service API");
                writer.key("Text").value(Role.getDisplayText("Web Service API"));
                writer.key("Collections");
                writer.array();
                writer.endArray();
                writer.endObject();
            }

            for (String role : roleSet) {
                if ("Mobile User".equals(role) && !mobileEnabled) {
                    continue;
                }

                // Always skipped here because it is written once above, and only under the same
                // managed-user rule.
                if ("Web Service API".equals(role)) {
                    continue;
                }

                if ("Chat Service".equals(role) && !chatServiceEnabled) {
                    continue;
                }

                writer.object();
                writer.key("Name").value(role);
                writer.key("Text").value(Role.getDisplayText(role));
                writer.key("Collections");
                Set<String> collectionsForRole = auth.getPermissions().getCollectionsForRole(role);
                writer.array().values(collectionsForRole).endArray();
                writer.endObject();
            }
            writer.endArray();
        }
    }
}
