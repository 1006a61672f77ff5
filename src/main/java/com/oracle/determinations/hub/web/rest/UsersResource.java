/*
 * Serves the REST collection of Hub users and API clients: GET lists all entities or reads one by
 * name, and POST, PUT and PATCH write several at once. Each write runs through dispatchWrite. It
 * loads every workspace name, then parses and validates all body objects into UserEntry values
 * keyed by user name. It then hands them to createUsers, replaceOrCreateUsers or updateUsers. Each
 * of these checks every entry before its first write, writes the entries in body order through
 * create or update, and ends with readBack. readBack returns the written entities as the response.
 * One Audits list on the request collects an Audit for each step.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The users collection from API 12.2.17: users and API clients with their roles per workspace
 * (display texts as in UserResource), a temporary-password flag and the linked connection of an
 * API client.
 *
 * <pre>
 * GET    /users
 * POST   /users
 * PUT    /users
 * PATCH  /users
 * GET    /users/user2
 * </pre>
 */
public class UsersResource extends CollectionResource {
  private static final Logger LOG = LogManager.getLogger(UsersResource.class);

  static final String USERS = "users";

  private static final String DESCRIPTION =
      "Manage Intelligent Advisor Hub users. This includes adding, deleting, and password management." +
      "<p>See the Permissions section of the Project Administrator Guide for information about Intelligent Advisor Hub users.</p>";

  /**
   * Builds the collection descriptor for one API version. Its item descriptor is UserResource's
   * descriptor for the same version, so item properties follow the version. No DELETE is listed
   * for the collection.
   */
  public static final CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE =
      new CachedFactory<APIVersion, CollectionResourceDescriptor>() {
        @Override
        public CollectionResourceDescriptor create(APIVersion apiVersion) {
          return new CollectionResourceDescriptor(USERS, USERS, DESCRIPTION, UserResource.DESCRIPTOR_CACHE.get(apiVersion),
              EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.PATCH, RESTRequest.Method.POST));
        }
      };

  /**
   * Both services are taken from the ServiceLocator once, when the resource is constructed.
   */
  private final UserService userService = ServiceLocator.getInstance().getUserService();
  private final HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
  /**
   * Selects the descriptor and is passed to every UserResource this collection builds.
   */
  private final APIVersion apiVersion;

  public UsersResource(final String name, final Resource parent, final APIVersion apiVersion) {
    super(name, parent);
    this.apiVersion = apiVersion;
  }

  @Override
  protected CollectionResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR_CACHE.get(apiVersion);
  }

  /**
   * The collection has no property values of its own, and hideProperty hides none of its
   * properties.
   */
  @Override
  protected Object getPropertyValue(final Property property, final RESTRequest request) {
    return null;
  }

  @Override
  protected boolean hideProperty(final Property property) {
    return false;
  }

  /**
   * Reads one user or API client. Without VIEW_USER_DETAILS the answer is 403, whether or not the
   * name exists; an unknown name is not found.
   */
  @Override
  public Resource getSubResourceInstance(final String identifier, final RESTRequest request) {
    // The audit is attached before the permission check, so a refused read is still recorded.
    final Audit audit = new Audit(String.format("Read user '%s'", identifier),
        String.format("Cannot read user '%s'", identifier), AuditObjectType.USER, AuditOperation.READ);
    request.setAudit(audit);
    // When the identifier does not name a user, the messages and object type are switched to the
    // API-client form.
    if (!Audit.isUser(identifier)) {
      audit.overrideMessages(String.format("Read API client '%s'", identifier),
          String.format("Cannot read API client '%s'", identifier), AuditObjectType.API_CLIENT);
    }

    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);
    // The permission check comes before the lookup, so a caller without VIEW_USER_DETAILS learns
    // nothing about which names exist.
    if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, SecuredOperation.VIEW_USER_DETAILS)) {
      audit.setFailNoPermission();
      throw new RESTForbiddenException(
          request.localize(new LocalizableMessage("You do not have permission to view the user '{0}'.", identifier)));
    }

    try {
      final AuthenticationEntity auth = userService.getAuthEntity(identifier, ctx);
      if (auth == null) {
        return null;
      }
      // Success is recorded with the authentication ID derived from the name.
      audit.setSuccess(Audit.getAuthenticationID(identifier));
      return new UserResource(this, auth, apiVersion);
    } catch (final HubPermissionException e) {
      audit.setFail(e);
      return null;
    } catch (final Exception e) {
      audit.setFail(e);
      // Any other error is turned into a REST error by the request.
      throw request.getRESTException(e);
    }
  }

  @Override
  public ArrayList<Resource> getAllCollectionInstances(final RESTRequest request) {
    final Audit audit = new Audit("Read all users and API clients", "Cannot read all users and API clients",
        AuditObjectType.USER, AuditOperation.READ);
    request.setAudit(audit);
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);
    try {
      final ArrayList<Resource> instances = new ArrayList<>();
      // Every entity the service returns for this caller is wrapped in a UserResource of the same
      // API version.
      for (final AuthenticationEntity auth : userService.getAuthEntitiesAll(true, true, ctx)) {
        instances.add(new UserResource(this, auth, apiVersion));
      }
      audit.setSuccess();
      return instances;
    } catch (final HubPermissionException ex) {
      audit.setFail(ex);
      throw request.getRESTException(ex);
    } catch (final Exception e) {
      throw request.getRESTException(e);
    }
  }

  @Override
  protected void dispatchPut(final RESTRequest request) {
    // PUT replaces existing entities and creates missing ones, so it is audited as an update.
    dispatchWrite(request, RESTRequest.Method.PUT, "Cannot create or replace users or API clients", AuditOperation.UPDATE);
  }

  @Override
  protected void dispatchPatch(final RESTRequest request) {
    dispatchWrite(request, RESTRequest.Method.PATCH, "Cannot update users or API clients", AuditOperation.UPDATE);
  }

  /**
   * POST only creates; createUsers answers 409 if any name already exists.
   */
  @Override
  protected final void dispatchPost(final RESTRequest request) {
    dispatchWrite(request, RESTRequest.Method.POST, "Cannot create users or API clients", AuditOperation.CREATE);
  }

  /**
   * Every object of the body is parsed and validated before the first write, so a 400 leaves all
   * entities untouched.
   */
  private void dispatchWrite(final RESTRequest request, final RESTRequest.Method method, final String failMessage,
                             final AuditOperation operation) {
    // The first audit stands for the whole request and has an empty success message. create,
    // update and readBack append their own audits to the same list.
    final Audits audits = new Audits();
    request.setAudit(audits);
    final Audit audit = audits.add(new Audit("", failMessage, AuditObjectType.USER, operation));
    LOG.debug(method + " called for UsersResource");
    try {
      final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      // Workspace names are read with the internal system context, so validation sees every
      // workspace whatever the caller may view.
      final Set<String> workspaceSet = getAllWorkspaceNames(audit);
      // Parsing and validation finish for the whole body before the switch, so a 400 from any
      // object stops the request before any write.
      final Map<String, UserEntry> users = getUsersFromRequest(workspaceSet, request);
      switch (method) {
        case POST:
          createUsers(users, request, workspaceSet, audits);
          break;
        case PATCH:
          updateUsers(users, request, workspaceSet, audits);
          break;
        // Only PUT reaches the default branch, because only the three write dispatchers call this
        // method.
        default:
          replaceOrCreateUsers(users, request, workspaceSet, audits);
      }
    } catch (final HubPermissionException e) {
      // A permission failure marks the most recent audit in the list as failed.
      audits.current().setFail(e);
      LOG.error("Error writing users", e);
      throw request.getRESTException(e);
    } catch (final Exception e) {
      LOG.error("Error writing users", e);
      throw request.getRESTException(e);
    }
  }

  /**
   * Returns the names of all workspaces. A permission failure marks the given audit as failed and
   * is rethrown as HubRuntimeException, which dispatchWrite's general catch turns into a REST
   * error.
   */
  private Set<String> getAllWorkspaceNames(final Audit audit) throws HubRuntimeException {
    try {
      final Set<String> names = new HashSet<>();
      for (final HubCollection c : collectionService.getAllCollections(false,
          PermissionContext.getInternalSystemPermissionContext())) {
        names.add(c.getName());
      }
      return names;
    } catch (final HubPermissionException e) {
      audit.setFail(e);
      throw new HubRuntimeException("Error getting all workspaces", e);
    }
  }

  /** The request's data for one user; null fields were not supplied. */
  static final class UserEntry {
    final UsersV12_2_10.UserData data = new UsersV12_2_10.UserData();
    /**
     * Boolean rather than boolean, so an absent flag can be told from false; create and update
     * both treat null as false.
     */
    Boolean temporaryPassword;
  }

  private Map<String, UserEntry> getUsersFromRequest(final Set<String> workspaceSet, final RESTRequest request)
      throws InputValidationException {
    // A LinkedHashMap keeps body order, so writes and the read-back follow the order of the
    // request.
    final Map<String, UserEntry> users = new LinkedHashMap<>();
    try {
      for (final JSONObject userJ : request.getRequestObjects(UserResource.DESCRIPTOR_CACHE.get(apiVersion))) {
        final UserEntry user = getUserFromJSON(userJ, workspaceSet, request);
        // Keys are normalised names, so two objects whose names normalise to the same value count
        // as duplicates and the whole request gets 400.
        if (users.containsKey(user.data.userName)) {
          throw new RESTBadRequestException(request.localize(
              new LocalizableMessage("Duplicate User with UserName '{0}' in request.", user.data.userName)));
        }
        users.put(user.data.userName, user);
      }
      return users;
    } catch (final JSONException e) {
      throw new RESTBadRequestException(
          request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
    }
  }

  private UserEntry getUserFromJSON(final JSONObject userJ, final Set<String> workspaceSet, final RESTRequest request)
      throws InputValidationException {
    // The name is normalised before validation, and the normalised form is used for all later
    // lookups and messages.
    final String userName = User.normaliseUserName(userJ.getString(UserResource.STR_USER_NAME));
    try {
      User.validateUserName(userName);
    } catch (final InputValidationException e) {
      throw new RESTBadRequestException(request.localize(
          new LocalizableMessage("UserName '{0}' is not valid: {1}", userName, e.getLocalizedMessage())));
    }
    final UserEntry entry = new UserEntry();
    final UsersV12_2_10.UserData user = entry.data;
    user.userName = userName;

    // The email is validated by the user service only when the key is present; a missing key
    // leaves the field null, meaning not supplied.
    if (userJ.has(UserResource.STR_EMAIL)) {
      user.email = userJ.optString(UserResource.STR_EMAIL, null);
      try {
        userService.validateEmail(user.email);
      } catch (final InputValidationException e) {
        throw new RESTBadRequestException(request.localize(
            new LocalizableMessage("Email of user '{0}' is not valid: {1}", userName, e.getLocalizedMessage())));
      }
    }
    if (userJ.has(UserResource.STR_FULL_NAME)) {
      user.fullName = userJ.getString(UserResource.STR_FULL_NAME);
      try {
        User.validateFullName(user.fullName);
      } catch (final InputValidationException e) {
        throw new RESTBadRequestException(request.localize(
            new LocalizableMessage("FullName of user '{0}' is not valid: '{1}'", userName, e.getLocalizedMessage())));
      }
    }

    // The existing entity is looked up with the caller's context. It chooses the password rule
    // set, and it supplies the API-client and hub-admin defaults further down.
    AuthenticationEntity existingUser = null;
    try {
      existingUser = userService.getAuthEntity(userName, OPAHubRESTServlet.getPermissionContext(request));
      if (userJ.has(UserResource.STR_PASSWORD)) {
        user.password = userJ.getString(UserResource.STR_PASSWORD);
        // An existing entity's password is checked through the overload that takes the entity; a
        // new name uses the overload with the password alone.
        final List<WebMessage> pwdErrors = existingUser != null
            ? userService.checkPassword(existingUser, user.password, false) : userService.checkPassword(user.password);
        if (!pwdErrors.isEmpty()) {
          // Each error is prefixed with ", " and substring(2) removes the first prefix. For
          // example, errors A and B build ", A, B" and give "A, B".
          final StringBuilder b = new StringBuilder();
          for (final WebMessage error : pwdErrors) {
            b.append(", ").append(request.localize(error));
          }
          throw new RESTBadRequestException(request.localize(
              new LocalizableMessage("Password of user '{0}' is not valid: {1}", userName, b.substring(2))));
        }
      }
    } catch (final HubPermissionException e) {
      throw request.getRESTException(e);
    } catch (final HubRuntimeException e) {
      throw new RESTInternalServerException(request.localize(
          new LocalizableMessage("Error checking password for user '{0}': {1}", userName, e.getLocalizedMessage())));
    }

    if (userJ.has(UserResource.STR_TEMPORARY_PASSWORD)) {
      // A value that is not a boolean gives 400 through getBoolean.
      entry.temporaryPassword = getBoolean(userJ, UserResource.STR_TEMPORARY_PASSWORD, userName, request);
    }
    if (userJ.has(UserResource.STR_USER_TYPE)) {
      try {
        // An unknown type text, or a value that is not a string, gives 400.
        user.userType = UserResource.getUserType(userJ.getString(UserResource.STR_USER_TYPE));
      } catch (final IllegalArgumentException | JSONException e) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("userType value of user {0} is not valid", userName)));
      }
    }
    if (userJ.has(UserResource.STR_HUB_ADMIN)) {
      user.hubAdmin = getBoolean(userJ, UserResource.STR_HUB_ADMIN, userName, request);
    }
    // Only "Enabled" and "Disabled" can be set; "Locked" is reported but not written.
    if (userJ.has(UserResource.STR_STATUS)) {
      // Any value other than the two status texts, including a non-string one, gives 400. Enabled
      // is stored as 0 and Disabled as 1.
      final String status = userJ.optString(UserResource.STR_STATUS, "");
      if (UserResource.STATUS_ENABLED.equals(status)) {
        user.status = 0;
      } else if (UserResource.STATUS_DISABLED.equals(status)) {
        user.status = 1;
      } else {
        throw new RESTBadRequestException(request.localize(new LocalizableMessage(
            "status value of user {0} should be '{1}' or '{2}' if provided", userName,
            UserResource.STATUS_ENABLED, UserResource.STATUS_DISABLED)));
      }
    }

    // When workspaces is absent, collectionRoles stays null. PATCH reads that as keeping the
    // current roles; PUT and POST read it as no roles.
    final JSONArray workspacesArr = userJ.optJSONArray(UserResource.STR_WORKSPACES);
    if (workspacesArr != null) {
      // The TreeMap sorts by workspace name. If a workspace is listed twice, the later entry
      // replaces the earlier one.
      final SortedMap<String, List<String>> workspaces = new TreeMap<>();
      for (int i = 0; i < workspacesArr.length(); i++) {
        final JSONObject nameRolesObj = workspacesArr.getJSONObject(i);
        final String wsName = nameRolesObj.optString(UserResource.STR_WORKSPACE_NAME, null);
        final JSONArray roleArr = nameRolesObj.optJSONArray(UserResource.STR_WORKSPACE_ROLES);
        // Entries that lack a name or a roles array are skipped without an error.
        if (wsName != null && roleArr != null) {
          final List<String> roles = new ArrayList<>(roleArr.length());
          for (int j = 0; j < roleArr.length(); j++) {
            roles.add(roleArr.getString(j));
          }
          workspaces.put(wsName, roles);
        }
      }
      user.collectionRoles = validateWorkspaces(userName, workspaces, workspaceSet, request);
    }

    try {
      // An explicit userType decides the API-client flag: any type other than 0 is an API client.
      // Without one, the flag comes from the existing entity, and a new name counts as a user. For
      // example, a PATCH of an existing API client with no userType gives true.
      final boolean apiClient = user.userType != null ? user.userType.intValue() != 0
          : existingUser != null && !existingUser.isUser();
      // The hub-admin flag follows the same rule: the request value if given, else the existing
      // entity's flag, else false.
      final boolean hubAdmin = user.hubAdmin != null ? user.hubAdmin
          : existingUser != null && existingUser.isHubAdmin();
      // The service checks the combination of existence, entity kind, admin flag and roles; an
      // empty map stands for no workspaces given.
      userService.validatePermissions(existingUser != null, apiClient, hubAdmin,
          user.collectionRoles != null ? user.collectionRoles : new TreeMap<>());
      return entry;
    } catch (final InputValidationException e) {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage(
          "The user {0} has invalid workspaces values: {1}", userName, e.getLocalizedMessage())));
    } catch (final Exception e) {
      throw request.getRESTException(e);
    }
  }

  /**
   * Reads a required boolean; a value of another JSON type gives 400 naming the key and the user.
   */
  private static boolean getBoolean(final JSONObject userJ, final String key, final String userName,
                                    final RESTRequest request) {
    try {
      return userJ.getBoolean(key);
    } catch (final JSONException e) {
      throw new RESTBadRequestException(request.localize(
          new LocalizableMessage("{0} value of user {1} should be true or false if provided", key, userName)));
    }
  }

  /**
   * Each workspace must exist; each role is a display text of a role that may be held in a
   * workspace (Hub Manager is the hubAdmin flag, not a workspace role). A workspace listed with no
   * roles is kept with an empty list, so the user stays a member of it.
   */
  private SortedMap<String, List<String>> validateWorkspaces(final String userName,
                                                           final Map<String, List<String>> workspaces,
                                                           final Set<String> workspaceSet,
                                                           final RESTRequest request) {
    final SortedMap<String, List<String>> validated = new TreeMap<>();
    for (final Map.Entry<String, List<String>> ws : workspaces.entrySet()) {
      // workspaceSet holds every workspace, so an unknown name here means the workspace does not
      // exist at all.
      if (!workspaceSet.contains(ws.getKey())) {
        throw new RESTBadRequestException(request.localize(
            new LocalizableMessage("Workspace '{0}' for User '{1}' does not exist.", ws.getKey(), userName)));
      }
      final List<String> roles = new ArrayList<>();
      for (final String roleText : ws.getValue()) {
        // Display texts are turned into role names; an unknown text gives null and is rejected
        // below.
        final String roleName = Role.getRoleFromDisplayText(roleText);
        // Besides unknown texts, the two hub-wide role names and any role without permission bits
        // are rejected as workspace roles.
        if (roleName == null || roleName.equals("Hub Manager") || roleName.equals("Hub Admin")
            || Role.bitsForRole(roleName) <= 0) {
          throw new RESTBadRequestException(request.localize(new LocalizableMessage(
              "Role '{0}' for Workspace '{1}', User '{2}' does not exist.", roleText, ws.getKey(), userName)));
        }
        // Repeated roles are kept once, in first-seen order. For example, display texts for roles
        // A, B, A give [A, B].
        if (!roles.contains(roleName)) {
          roles.add(roleName);
        }
      }
      validated.put(ws.getKey(), roles);
    }
    return validated;
  }

  /** A role map over every workspace: those not in the request get no roles. */
  private static Map<String, List<String>> fullRoleMap(final Map<String, List<String>> requested,
                                                       final Set<String> workspaceSet) {
    // Each requested list is copied, so later changes leave the parsed request untouched.
    // Requested workspaces missing from workspaceSet are dropped. For example, set {W1, W2} with
    // request {W1: [r]} gives {W1: [r], W2: []}.
    final Map<String, List<String>> result = new HashMap<>();
    for (final String ws : workspaceSet) {
      result.put(ws, requested != null && requested.containsKey(ws)
          ? new ArrayList<>(requested.get(ws)) : new ArrayList<>());
    }
    return result;
  }

  private void createUsers(final Map<String, UserEntry> users, final RESTRequest request,
                           final Set<String> workspaceSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    // Every name is checked before the first create, so one existing name fails the whole POST
    // with 409 and nothing is created.
    for (final UserEntry entry : users.values()) {
      if (userService.getAuthEntity(entry.data.userName, ctx) != null) {
        throw new RESTConflictException(
            request.localize(new LocalizableMessage("User {0} already exists", entry.data.userName)));
      }
    }
    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserEntry entry : users.values()) {
      create(entry, request, workspaceSet, audits, ctx);
      ids.add(entry.data.userName);
    }
    // The 201 status is set before the read-back, which writes the body.
    request.setResponseCode(RESTRequest.ResponseCode.CREATED);
    readBack(ids, "Cannot read created users or API clients", request, audits);
  }

  private void create(final UserEntry entry, final RESTRequest request, final Set<String> workspaceSet,
                      final Audits audits, final PermissionContext ctx) throws Exception {
    final UsersV12_2_10.UserData userD = entry.data;
    final Audit audit = audits.add(new Audit(String.format("Created user '%s'", userD.userName),
        String.format("Cannot create user '%s'", userD.userName), AuditObjectType.USER, AuditOperation.CREATE));
    // Absent fields take defaults: not a hub admin, type 0 (a user) and a permanent password.
    final boolean hubAdmin = userD.hubAdmin != null && userD.hubAdmin;
    final int userType = userD.userType == null ? 0 : userD.userType;
    final boolean temporary = entry.temporaryPassword != null && entry.temporaryPassword;
    // The role map is widened to every workspace, each one missing from the request getting an
    // empty list.
    userD.collectionRoles = fullRoleMap(userD.collectionRoles, workspaceSet);
    // the password is kept out of the audit
    final Map<String, Object> details = createAuditMap(userD);
    // createAuditMap includes the password, so it is removed here.
    details.remove("password");
    audit.overrideDetails(details);
    try {
      // Each API-client type has its own service call. Type 0 and any other value fall to the user
      // branch.
      switch (userType) {
        case AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD:
          audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
              String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
          // This API-client type is created with its own password. The temporary-password flag is
          // not used for it.
          userService.createApiClientLocalPassword(userD.userName, userD.collectionRoles, userD.password, hubAdmin, ctx);
          break;
        case AuthenticationEntity.AUTH_TYPE_CLIENT:
          audit.overrideMessages(String.format("Created API client '%s'", userD.userName),
              String.format("Cannot create API client '%s'", userD.userName), AuditObjectType.API_CLIENT);
          userService.createApiClient(userD.userName, userD.collectionRoles, hubAdmin, ctx);
          break;
        default:
          // With no password, the other createUser overload is used, and its boolean after
          // hubAdmin is always false.
          if (userD.password != null) {
            userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, userD.password,
                hubAdmin, temporary, ctx);
          } else {
            userService.createUser(userD.userName, userD.collectionRoles, userD.fullName, userD.email, hubAdmin, false, ctx);
          }
      }
      // Status is applied as a separate call after creation; an absent status means enabled.
      userService.changeAuthenticationEntityStatus(userD.userName, userD.status == null ? AuthenticationEntity.STATUS_ENABLED : userD.status, ctx);
      audit.setSuccess(Audit.getAuthenticationID(userD.userName));
    } catch (final HubRuntimeException e) {
      throw new RESTInternalServerException(request.localize(
          new LocalizableMessage("Error creating user {0}: {1}", userD.userName, e.getMessage())));
    }
  }

  private void replaceOrCreateUsers(final Map<String, UserEntry> users, final RESTRequest request,
                                    final Set<String> workspaceSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    // every entry is checked before the first write
    for (final UserEntry entry : users.values()) {
      final AuthenticationEntity existing = userService.getAuthEntity(entry.data.userName, ctx);
      // A userType that differs from an existing entity's type fails the whole PUT before any
      // write.
      if (existing != null && entry.data.userType != null && entry.data.userType.intValue() != existing.getType()) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("Cannot change the userType of existing user")));
      }
    }
    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserEntry entry : users.values()) {
      final UsersV12_2_10.UserData userD = entry.data;
      // The entity is fetched again because this loop changes it before saving.
      final AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
      if (user == null) {
        create(entry, request, workspaceSet, audits, ctx);
      } else {
        userD.collectionRoles = fullRoleMap(userD.collectionRoles, workspaceSet);
        // replace: fields left out are written as their defaults
        user.setHubAdmin(userD.hubAdmin != null && userD.hubAdmin);
        // Email and full name exist only on User, so they are not set for API clients.
        if (user instanceof User) {
          ((User) user).setEmail(userD.email);
          ((User) user).setFullName(userD.fullName);
        }
        // An absent status is passed as 0, which the parser uses for Enabled, so PUT without a
        // status enables the entity.
        update(user, entry, "Replaced", "Cannot replace", userD.status == null ? 0 : userD.status, request, audits, ctx);
      }
      ids.add(userD.userName);
    }
    readBack(ids, "Cannot read created or replaced users or API clients", request, audits);
  }

  private void updateUsers(final Map<String, UserEntry> users, final RESTRequest request,
                           final Set<String> workspaceSet, final Audits audits) throws Exception {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    // every entry is checked before the first write
    for (final UserEntry entry : users.values()) {
      final AuthenticationEntity user = userService.getAuthEntity(entry.data.userName, ctx);
      // PATCH never creates, so an unknown name fails the whole request with 400 before any write.
      if (user == null) {
        throw new RESTBadRequestException(request.localize(new LocalizableMessage(
            "User {0} cannot be updated because it doesn't already exist.", entry.data.userName)));
      }
      if (entry.data.userType != null && entry.data.userType.intValue() != user.getType()) {
        throw new RESTBadRequestException(
            request.localize(new LocalizableMessage("Cannot change the userType of existing user")));
      }
    }
    final ArrayList<String> ids = new ArrayList<>(users.size());
    for (final UserEntry entry : users.values()) {
      final UsersV12_2_10.UserData userD = entry.data;
      // The entity is fetched again because its fields are changed below before update saves it.
      final AuthenticationEntity user = userService.getAuthEntity(userD.userName, ctx);
      // PATCH keeps the workspaces unless the request gives them
      userD.collectionRoles = userD.collectionRoles != null ? fullRoleMap(userD.collectionRoles, workspaceSet)
          : fullRoleMap(getExistingWorkspaces(user), workspaceSet);
      // Only the fields present in the request overwrite the entity.
      if (userD.hubAdmin != null) {
        user.setHubAdmin(userD.hubAdmin);
      }
      if (user instanceof User) {
        if (userD.email != null) {
          ((User) user).setEmail(userD.email);
        }
        if (userD.fullName != null) {
          ((User) user).setFullName(userD.fullName);
        }
      }
      // A null status is passed unchanged, so update leaves the current status alone.
      update(user, entry, "Updated", "Cannot update", userD.status, request, audits, ctx);
      ids.add(userD.userName);
    }
    readBack(ids, "Cannot read updated users or API clients", request, audits);
  }

  private void update(final AuthenticationEntity user, final UserEntry entry, final String done, final String failed,
                      final Integer status, final RESTRequest request, final Audits audits,
                      final PermissionContext ctx) {
    final UsersV12_2_10.UserData userD = entry.data;
    final String name = user.getIdentifier();
    // The audit wording and object type follow the entity's kind, not the userType in the request.
    final Audit audit = user.isUser()
        ? audits.add(new Audit(String.format("%s user '%s'", done, name), String.format("%s user '%s'", failed, name),
            AuditObjectType.USER, AuditOperation.UPDATE))
        : audits.add(new Audit(String.format("%s API client '%s'", done, name),
            String.format("%s API client '%s'", failed, name), AuditObjectType.API_CLIENT, AuditOperation.UPDATE));
    // Old values come from the entity. The determinationsApi entry is removed because the
    // new-value map never has one.
    final Map<String, Object> oldValues = UsersV12_2_10.createAuditMap(user);
    oldValues.remove("determinationsApi");
    // The request map is given as the new values, and the password entry is then marked
    // confidential.
    audit.recordChanges(oldValues, createAuditMap(userD));
    audit.setConfidential("password", true);
    // Roles are compared before the write, so the entity still holds its old roles. Because
    // getWorkspaceDifferences treats empty lists as missing workspaces, the widened map logs only
    // real changes.
    final Map<String, List<String>> difference = getWorkspaceDifferences(getExistingWorkspaces(user), userD.collectionRoles);
    if (!difference.isEmpty()) {
      audit.addDetail("workspaces", AuditDetailUtil.normalizeUserCollectionsAllowEmpty(difference));
    }
    audit.setObjectID(user.getId());
    try {
      // The entity and its full role map are written first; the password and status calls depend
      // on it.
      userService.updateAuthenticationEntityByIdentifier(name, user, userD.collectionRoles, ctx);
      // the password is set after the entity; API clients of type 2 have none
      if (userD.password != null && user.getType() != AuthenticationEntity.AUTH_TYPE_CLIENT) {
        userService.resetUserPassword(name, userD.password,
            entry.temporaryPassword != null && entry.temporaryPassword, ctx);
      }
      // Status is changed only when one is given and it differs from the entity's current status.
      if (status != null && status.intValue() != user.getStatus()) {
        userService.changeAuthenticationEntityStatus(name, status, ctx);
      }
      audit.setSuccess();
    } catch (final HubPermissionException e) {
      audit.setFail(e);
      throw request.getRESTException(e);
    } catch (final HubRuntimeException e) {
      throw new RESTInternalServerException(request.localize(
          new LocalizableMessage("Error updating user {0}: {1}", name, e.getMessage())));
    }
  }

  private void readBack(final List<String> ids, final String failMessage, final RESTRequest request,
                        final Audits audits) {
    // A read audit is appended, carrying the given fail message.
    audits.add(new Audit("", failMessage, AuditObjectType.USER, AuditOperation.READ));
    try {
      // The written names are read back as the response body, in request order.
      dispatchGetOnRange(ids.toArray(new String[ids.size()]), request);
    } finally {
      // The finally block puts the write's Audits list back on the request, whether the read-back
      // succeeded or threw.
      request.setAudit(audits);
    }
  }

  /**
   * Holds only the supplied fields. The type and status are stored as their text forms, so audits
   * show readable values. Callers must drop the password or mark it confidential.
   */
  private static Map<String, Object> createAuditMap(final UsersV12_2_10.UserData userD) {
    final Map<String, Object> result = new HashMap<>();
    if (userD.userName != null) {
      result.put("userName", userD.userName);
    }
    if (userD.hubAdmin != null) {
      result.put("hubAdmin", userD.hubAdmin);
    }
    if (userD.userType != null) {
      result.put("userType", UserResource.getUserTypeString(userD.userType));
    }
    if (userD.email != null) {
      result.put("email", userD.email);
    }
    if (userD.fullName != null) {
      result.put("fullName", userD.fullName);
    }
    if (userD.password != null) {
      result.put("password", userD.password);
    }
    if (userD.status != null) {
      result.put("status", UsersV12_2_10.getStringUserStatus(userD.status));
    }
    return result;
  }

  /**
   * The workspaces of a user or API client, each with the role names it holds there (no display
   * texts). Workspaces in which it holds no role are left out.
   */
  public static Map<String, List<String>> getExistingWorkspaces(final AuthenticationEntity auth) {
    final Map<String, List<String>> result = new HashMap<>();
    if (auth != null) {
      for (final String workspace : auth.getCollectionNames()) {
        // The role list is copied out of the entity's permissions.
        final List<String> roles = new ArrayList<>(auth.getPermissions().getRolesForCollection(workspace));
        // Workspaces in which the entity holds no role are left out.
        if (!roles.isEmpty()) {
          result.put(workspace, roles);
        }
      }
    }
    return result;
  }

  /**
   * The workspaces whose roles differ between the two maps, each with its new roles (an empty list
   * for a workspace that lost all its roles). The order of roles does not count, and a missing
   * workspace is the same as one with no roles.
   */
  public static Map<String, List<String>> getWorkspaceDifferences(final Map<String, List<String>> oldWorkspaces,
                                                                  final Map<String, List<String>> newWorkspaces) {
    // The result is a TreeMap, so changed workspaces come out sorted by name.
    final Map<String, List<String>> difference = new TreeMap<>();
    final Set<String> names = new HashSet<>();
    if (oldWorkspaces != null) {
      names.addAll(oldWorkspaces.keySet());
    }
    if (newWorkspaces != null) {
      names.addAll(newWorkspaces.keySet());
    }
    for (final String name : names) {
      final List<String> oldRoles = oldWorkspaces == null ? null : oldWorkspaces.get(name);
      final List<String> newRoles = newWorkspaces == null ? null : newWorkspaces.get(name);
      // Comparing sets ignores role order and repeats. For example, old {W: [a, b]} against new
      // {W: [b, a], X: []} gives no difference, while new {W: [a]} gives {W: [a]}.
      final Set<String> oldSet = oldRoles == null ? new HashSet<>() : new HashSet<>(oldRoles);
      final Set<String> newSet = newRoles == null ? new HashSet<>() : new HashSet<>(newRoles);
      if (!oldSet.equals(newSet)) {
        // A workspace that is absent from the new map is reported with an empty list.
        difference.put(name, newRoles == null ? new ArrayList<>() : newRoles);
      }
    }
    return difference;
  }
}
