/*
 * Provides the Hub's collection service on top of DAOs for collections, users, roles, projects,
 * deployments and data services. Every public method except getWorkspaceUserRoles first has
 * PermissionService assert an operation for the caller's PermissionContext, then reads or writes
 * through the DAOs. The name lookups share one pattern: load every item of a kind into an
 * id-to-name map, fetch the ids linked to a collection, keep the ids that have a known name, and
 * sort the names. Adding and editing a collection first load each user's roles for every
 * collection into that user's transient permissions, then write role changes per user through
 * RoleDAO. The class keeps no mutable fields of its own, since all fields are final and set once
 * in the constructor.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.util.SOAPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubCollectionServiceImpl implements HubCollectionService {

    private static final Logger log = LogManager.getLogger(HubCollectionServiceImpl.class);

    /**
     * Upper bound on the length of the timestamp-suffixed name that deleteCollection builds. When
     * the name is longer, the original name is cut so that the total is exactly this many
     * characters.
     */
    private static final int MAX_COLLECTION_NAME = 127;

    private final HubCollectionDAO hubCollectionDAO;
    private final PermissionService permissionService;
    private final DataServiceDAO dataServiceDAO;
    private final UserDAO userDAO;
    private final RoleDAO roleDAO;
    private final ProjectDAO projectDAO;
    private final DeploymentDAO deploymentDAO;

    /**
     * Takes every collaborator by injection. The parameter order differs from the field order, so
     * wiring code must follow this signature.
     */
    public HubCollectionServiceImpl (HubCollectionDAO hubCollectionDAO,
                                DataServiceDAO dataServiceDAO, UserDAO userDAO,
                                RoleDAO roleDAO,
                                ProjectDAO projectDAO,
                                DeploymentDAO deploymentDAO,
                                PermissionService permissionService) {
        this.hubCollectionDAO = hubCollectionDAO;
        this.dataServiceDAO = dataServiceDAO;
        this.userDAO = userDAO;
        this.roleDAO = roleDAO;
        this.projectDAO = projectDAO;
        this.deploymentDAO = deploymentDAO;
        this.permissionService = permissionService;
    }

    /**
     * For the given {@link PermissionContext} adds a collection to the Hub database.
     *
     * @param name  the new collection's name.
     * @param description  the new collection's description.
     * @param status  the collection's status.
     * @param userRoles  map of user names to associated roles (role names) for the collection.
     * @param ctx  permission context of the calling client.
     * @return  the new collection's ID. {@link HubCollection#getId()}
     * @throws HubPermissionException  if the client doesn't have the required permission.
     * @throws HubRuntimeException  if the status is unknown.
     */
    @Override
    public int addCollection(String name, String description, int status,
            Map<String, List<String>> userRoles, PermissionContext ctx)
    throws HubPermissionException, HubRuntimeException {
        // check permission
        permissionService.assertPermission(ctx, SecuredOperation.CREATE_COLLECTION);

        // check status
        if (status < 0 || status > 2) {
            // Valid statuses are 0, 1 and 2. For example, 3 or -1 ends here, and nothing has been
            // written yet because this check runs before the DAO create.
            throw new HubRuntimeException("Unknown collection status " + status);
        }

        // The users returned for these flags are the only ones who can receive roles below. Any
        // name in userRoles that is missing from this list is ignored.
        List<AuthenticationEntity> allUsers = userDAO.getAuthEntityAll(true, true, true);

        HubCollection hc = new HubCollection (name, description, status);

        // The DAO assigns the id, which is used both for the role rows written below and as the
        // return value.
        int collId = hubCollectionDAO.create (hc);

        // Set user permissions.
        Map<String, AuthenticationEntity> usersByName = new HashMap <String, AuthenticationEntity> (allUsers.size ());

        // For each user, one role query runs per collection the user belongs to, and the results
        // fill the user's transient per-collection permissions. The user is then indexed by
        // identifier.
        for (AuthenticationEntity u : allUsers)
        {
            // Get all the roles for this user for all collections.
            List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByUserId(u.getId(), true);
            for (HubCollection g : hubCollections)
            {
                SortedMap<String, Role> roles = roleDAO.getRoleIdsForUserCollection (u.getId (), g.getId ());
                // The role names for one user and collection are folded into the single int that
                // addCollectionRoles records under the collection's name.
                int roleBits = Role.bitsForRoleSet (roles.keySet ());

                u.getPermissions ().addCollectionRoles (g.getName (), roleBits);
            }

            String userName = u.getIdentifier ();

            // Keyed by identifier, which is the same string callers use as keys in userRoles. If
            // two users share an identifier, the last one wins.
            usersByName.put (userName, u);
        }

        for (Map.Entry<String, List<String>> rolesEntry : userRoles.entrySet ())
        {
            AuthenticationEntity u = usersByName.get (rolesEntry.getKey ());

            // Skip users that we care nothing about.
            if (u == null)
                continue;

            List<String> newRoles = rolesEntry.getValue();

            // An empty role list writes nothing, so a user mapped to [] gets no role row for the
            // new collection. A user mapped to [A, B] gets both names stored in one call.
            if (newRoles.size () > 0)
            {
                // The user has the permission, and we need to record it.
                roleDAO.setRolesForUserCollection (u.getId (), collId, newRoles);
            }
        }

        return collId;
    }

    /**
     * Returns whatever the DAO returns for the name, including null when none matches. Unlike
     * changeStatus, no not-found exception is raised here.
     */
    @Override
    public HubCollection getCollectionByName(String name, PermissionContext ctx) throws HubPermissionException,
            HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
        HubCollection hubCollection = hubCollectionDAO.getCollectionByName(name);
        return hubCollection;
    }

    /**
     * Same as the by-name lookup but keyed by the DAO id. The result may be null, which
     * editCollection checks for.
     */
    @Override
    public HubCollection getCollectionById(int id, PermissionContext ctx) throws HubPermissionException,
            HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
        HubCollection hubCollection = hubCollectionDAO.getCollectionById(id);
        return hubCollection;
    }

    /**
     * Builds a map with the keys Projects, Deployments and DataServices, each holding a sorted
     * list of names linked to the named collection. An unknown collection gives an empty map
     * rather than three empty lists, so callers must handle missing keys.
     */
    @Override
    public Map<String, List<String>> getReferenceNames(String collName, PermissionContext ctx) throws HubPermissionException,
            HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION_REFERENCES);

        HubCollection hubCollection = hubCollectionDAO.getCollectionByName(collName);
        if (hubCollection == null) {
            return Collections.emptyMap();
        }
        HashMap<String, List<String>> result = new HashMap<String, List<String>>();

        // Id-to-name maps for every project, deployment and data service are built up front, so
        // each linked id resolves without a further query.
        List<Project> projects = projectDAO.getAllProjects();
        Map<Integer, String> projectMap = new HashMap<Integer, String>(projects.size());
        for (Project p : projects) {
            projectMap.put(p.getId(), p.getName());
        }

        List<Deployment> deployments = deploymentDAO.getDeploymentsSortedByName();
        Map<Integer, String> deploymentMap = new HashMap<Integer, String>(deployments.size());
        for (Deployment d : deployments) {
            deploymentMap.put(d.getIdentity(), d.getName());
        }

        List<DataService> dataServices = dataServiceDAO.getAll();
        Map<Integer, String> dataServiceNames = new HashMap<Integer, String>(dataServices.size());
        for (DataService ds : dataServices) {
            dataServiceNames.put(ds.getId(), ds.getName());
        }

        // Linked ids with no entry in the map are dropped rather than shown as null. For example,
        // ids [4, 9] where only 4 is a known project give one name.
        List<Integer> projectIds = hubCollectionDAO.getProjectIdsForCollection(collName);
        ArrayList<String> projectNames = new ArrayList<String>(projectIds.size());
        for (Integer pid : projectIds) {
            String name = projectMap.get(pid);
            if (name != null) {
                projectNames.add(name);
            }
        }
        // Names are sorted in natural String order, so uppercase initials come before lowercase
        // ones.
        Collections.sort(projectNames);
        result.put("Projects", projectNames);

        List<Integer> deploymentIds = hubCollectionDAO.getDeploymentIdsForCollection(collName);
        ArrayList<String> deploymentNames = new ArrayList<String>(deploymentIds.size());
        for (Integer did : deploymentIds) {
            String name = deploymentMap.get(did);
            if (name != null) {
                deploymentNames.add(name);
            }
        }
        Collections.sort(deploymentNames);
        result.put("Deployments", deploymentNames);

        List<Integer> dsIds = hubCollectionDAO.getDataServiceIdsForCollection(collName);
        ArrayList<String> dsNames = new ArrayList<String>(dsIds.size());
        for (Integer dsId : dsIds) {
            String name = dataServiceNames.get(dsId);
            if (name != null) {
                dsNames.add(name);
            }
        }
        Collections.sort(dsNames);
        result.put("DataServices", dsNames);

        return result;
    }

    @Override
    public List<HubCollection> getAllCollections(boolean enabledOnly, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_COLLECTIONS);

        // enabledOnly is passed straight to the DAO, which does the filtering.
        List<HubCollection> hubCollections = hubCollectionDAO.getAllCollections(enabledOnly);
        return hubCollections;
    }

    /**
     * Maps each requested collection name to its sorted data service names. Every requested name
     * gets an entry, filled from whatever ids the DAO returns for that name.
     */
    @Override
    public Map<String, List<String>> getDataServiceNamesByCollection(Collection<String> collNames,
            PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_DATASERVICES);

        List<DataService> dataServices = dataServiceDAO.getAll();
        Map<Integer, String> dataServiceNames = new HashMap<Integer, String>(dataServices.size());
        for (DataService ds : dataServices) {
            dataServiceNames.put(ds.getId(), ds.getName());
        }

        // The TreeMap orders results by collection name and merges repeated names in collNames
        // into one entry.
        Map<String, List<String>> results = new TreeMap<>();
        for (String coll : collNames) {
            List<Integer> dsIds = hubCollectionDAO.getDataServiceIdsForCollection(coll);
            ArrayList<String> dsNames = new ArrayList<String>(dsIds.size());
            for (Integer dsId : dsIds) {
                String name = dataServiceNames.get(dsId);
                if (name != null) {
                    dsNames.add(name);
                }
            }
            Collections.sort(dsNames);
            results.put(coll, dsNames);
        }

        return results;
    }

    @Override
    public Map<String, List<String>> getUserNamesByCollection(Collection<String> collNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);

        // Unlike getUsersByCollectionName, the first flag is fixed to false. Users the DAO leaves
        // out for that setting have no name in userMap, so they are dropped from every list below.
        List<AuthenticationEntity> users = userDAO.getAuthEntityAll(false, true, true);
        Map<Integer, String> userMap = new HashMap<>(users.size());
        for (AuthenticationEntity u : users) {
            userMap.put(u.getId(), u.getIdentifier());
        }

        // Sorted by collection name. Each collection's list holds the identifiers of its users.
        Map<String, List<String>> results = new TreeMap<>();
        for (String coll : collNames) {
            List<Integer> userIds = hubCollectionDAO.getUserIdsForCollection(coll);
            ArrayList<String> userNames = new ArrayList<String>(userIds.size());
            for (Integer uid : userIds) {
                String name = userMap.get(uid);
                if (name != null) {
                    userNames.add(name);
                }
                Collections.sort(userNames);
            }
            results.put(coll, userNames);
        }

        return results;
    }

    /**
     * Returns the user entities linked to a collection, ordered by identifier. Each user's
     * transient collection permissions are filled by populateUserRoles. A null collName skips the
     * query and returns the shared immutable empty list, so callers must not add to it.
     */
    @Override
    public List<AuthenticationEntity> getUsersByCollectionName(String collName, boolean includeDisabled,
            PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);

        List<AuthenticationEntity> results = Collections.emptyList();

        // includeDisabled is forwarded as the DAO's first flag. Users it filters out are never
        // matched below, even if they hold roles in the collection.
        List<AuthenticationEntity> users = userDAO.getAuthEntityAll(includeDisabled, true, true);
        Map<Integer, AuthenticationEntity> userMap = new HashMap<Integer, AuthenticationEntity>(users.size());
        for (AuthenticationEntity u : users) {
            userMap.put(u.getId(), u);
        }

        if (collName != null) {
            List<Integer> userIds = hubCollectionDAO.getUserIdsForCollection(collName);
            // A new mutable list replaces the empty-list default once a name is given.
            results = new ArrayList<>(userIds.size());

            for (Integer uid : userIds) {
                AuthenticationEntity user = userMap.get(uid);
                if (user != null) {
                    results.add(user);
                    // The permissions are filled on the same object that sits in the returned
                    // list, so they are visible to the caller.
                    populateUserRoles(user);
                }
                Collections.sort(results, UserNameComparator.INSTANCE);
            }
        }

        return results;
    }

    /**
     * Use this method to populate the transient collection permissions on an AuthenticationEntity.
     */
    private void populateUserRoles(AuthenticationEntity user) throws HubStorageException {
        // A null user adds nothing and raises nothing.
        if (user == null) {
            return;
        }
        // One role query runs per collection the user is in, and each collection's role names
        // become one int stored under that collection's name. These are the same steps as the
        // loops in addCollection and editCollection.
        List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByUserId(user.getId(), true);
        for (HubCollection g : hubCollections)
        {
            SortedMap<String, Role> roles = roleDAO.getRoleIdsForUserCollection (user.getId(), g.getId());
            int roleBits = Role.bitsForRoleSet (roles.keySet ());
            user.getPermissions ().addCollectionRoles (g.getName (), roleBits);
        }
    }

    /**
     * Maps each requested collection name to its sorted project names. Linked ids without a known
     * project are skipped.
     */
    @Override
    public Map<String, List<String>> getProjectNamesByCollection(Collection<String> collNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_PROJECTS);

        List<Project> projects = projectDAO.getAllProjects();
        Map<Integer, String> projectMap = new HashMap<Integer, String>(projects.size());
        for (Project p : projects) {
            projectMap.put(p.getId(), p.getName());
        }

        Map<String, List<String>> results = new TreeMap<String, List<String>>();
        for (String coll : collNames) {
            List<Integer> projectIds = hubCollectionDAO.getProjectIdsForCollection(coll);
            ArrayList<String> projectNames = new ArrayList<String>(projectIds.size());
            for (Integer pid : projectIds) {
                String name = projectMap.get(pid);
                if (name != null) {
                    projectNames.add(name);
                }
            }
            Collections.sort(projectNames);
            results.put(coll, projectNames);
        }

        return results;
    }

    @Override
    public Map<String, List<String>> getDeploymentNamesByCollection(Collection<String> collNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_DEPLOYMENTS);

        // The DAO returns deployments sorted by name, but the HashMap loses that order, so each
        // collection's names are sorted again below.
        List<Deployment> deployments = deploymentDAO.getDeploymentsSortedByName();
        Map<Integer, String> deploymentMap = new HashMap<Integer, String>(deployments.size());
        for (Deployment d : deployments) {
            deploymentMap.put(d.getIdentity(), d.getName());
        }

        Map<String, List<String>> results = new TreeMap<String, List<String>>();
        for (String coll : collNames) {
            List<Integer> deploymentIds = hubCollectionDAO.getDeploymentIdsForCollection(coll);
            ArrayList<String> deploymentNames = new ArrayList<String>(deploymentIds.size());
            for (Integer did : deploymentIds) {
                String name = deploymentMap.get(did);
                if (name != null) {
                    deploymentNames.add(name);
                }
            }
            Collections.sort(deploymentNames);
            results.put(coll, deploymentNames);
        }

        return results;
    }

    /**
     * Writes the new name and description, with status 0 in the HubCollection passed to update.
     * User roles are not touched.
     */
    @Override
    public void editCollection(int collId, String name, String description, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.EDIT_COLLECTION);
        HubCollection hubCollection = new HubCollection(collId, name, description, 0);
        hubCollectionDAO.update(hubCollection);
    }

    /**
     * Replaces the collection's user roles with userRoles and then writes the name and
     * description. The steps are: load every user's roles, clear the roles of queued users, set
     * roles only for users whose role set changed, and rename last. The rename comes after the
     * role writes because current roles are read back by the name stored at the start.
     */
    @Override
    public void editCollection(int collId, String name, String description,
            Map<String, List<String>> userRoles, PermissionContext ctx) throws HubPermissionException,
            HubRuntimeException {

        permissionService.assertPermission(ctx, SecuredOperation.EDIT_COLLECTION);

        List<AuthenticationEntity> allUsers = userDAO.getAuthEntityAll(true, true, true);

        List<AuthenticationEntity> removingUserFromCollection = new ArrayList<AuthenticationEntity>();
        // Set user permissions.
        HubCollection coll = hubCollectionDAO.getCollectionById(collId);
        // An unknown id fails before any role row changes.
        if (coll == null) {
            throw new CollectionNotFoundException("Collection not found", Integer.toString(collId));
        }
        // Captured before the update, because the per-user permissions are keyed by the collection
        // name as stored, and the lookup below needs that name.
        String existingName = coll.getName();

        Map<String, AuthenticationEntity> usersByName = new HashMap <String, AuthenticationEntity> (allUsers.size ());
        for (AuthenticationEntity u : allUsers) {
            String userName = u.getIdentifier ();

            // Get all the roles for this user for all collections.
            List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByUserId(u.getId(), true);
            for (HubCollection g : hubCollections)
            {
                SortedMap<String, Role> roles = roleDAO.getRoleIdsForUserCollection (u.getId (), g.getId ());
                int roleBits = Role.bitsForRoleSet (roles.keySet ());

                u.getPermissions ().addCollectionRoles (g.getName (), roleBits);

                // A user with nonzero role bits in any collection this loop visits, and with no
                // key in userRoles, is queued for clearing. The test uses the identifier, so
                // userRoles keys must match identifiers exactly.
                if (roleBits != 0 && !userRoles.containsKey(u.getIdentifier())) {
                    //username no longer included in the form, so will be removed from the collection
                    removingUserFromCollection.add(u);
                }
            }

            usersByName.put (userName, u);
        }

        // remove existing users' roles first for a collection from the various lookup tables before
        // adding the ones that were new at the end of this method.
        if (removingUserFromCollection.size() > 0) {
            // Clearing writes an empty role list for this collection id before the additions loop
            // runs. A queued user, being absent from userRoles, is not written again below.
            Collection<String> emptyRoles = Collections.emptyList();
            for (AuthenticationEntity removeU : removingUserFromCollection) {
                log.debug("removing user " + removeU.getIdentifier() + " from Collection " + existingName);
                roleDAO.setRolesForUserCollection (removeU.getId (), collId, emptyRoles);
            }
        }

        for (Map.Entry<String, List<String>> rolesEntry : userRoles.entrySet ()) {
            AuthenticationEntity u = usersByName.get (rolesEntry.getKey ());

            // Skip users that we care nothing about.
            if (u == null)
                continue;

            // These roles come from the permissions loaded above, before any write in this call,
            // so the users just cleared do not affect them.
            Set<String> currRoles = u.getPermissions().getRolesForCollection(existingName);
            List<String> newRoles = rolesEntry.getValue();

            // determine if something has changed and we need to update the lookup tables.
            boolean change = false;
            // Compared as sets by size and membership. Current {A, B} and new [B, A] count as
            // unchanged and skip the write. New [A] differs in size and triggers a write of just
            // A.
            if (currRoles.size() == newRoles.size()) {
                for (String r : newRoles) {
                    if (!currRoles.contains(r)) {
                        change = true;
                        break;
                    }
                }
            } else {
                // size of lists differ
                change = true;
            }

            // update the user's roles for the collection
            if (change) {
                // As with the empty-list call above, the list written is the user's complete role
                // set for this collection.
                roleDAO.setRolesForUserCollection (u.getId (), collId, newRoles);
            }
        }

        // Status 0 is passed here as well, the same as in the simpler overload.
        HubCollection hubCollection = new HubCollection(collId, name, description, 0);
        hubCollectionDAO.update(hubCollection);
    }

    @Override
    public void changeStatus(String collectionName, int newStatus, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {

        permissionService.assertPermission(ctx, SecuredOperation.CHANGE_COLLECTION_STATUS);

        // Uses the same 0 to 2 range as addCollection. An out-of-range status fails before the
        // lookup, and an unknown name raises CollectionNotFoundException.
        if (newStatus < 0 || newStatus > 2) {
            throw new HubRuntimeException("Unknown collection status " + newStatus);
        }
        HubCollection hubCollection = hubCollectionDAO.getCollectionByName(collectionName);
        if (hubCollection != null) {
            hubCollectionDAO.changeCollectionStatus(hubCollection.getId(), newStatus);
        } else {
            throw new CollectionNotFoundException(collectionName, "Collection could not be found to be updated");
        }
    }

    /**
     * Hands the DAO the collection id, a new name made of the old name plus a timestamp string,
     * and the timestamp itself. What deletion does with them is up to the DAO.
     */
    @Override
    public void deleteCollection(String collectionName, int collectionId,
            PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.DELETE_COLLECTION);

        // One Date feeds both the name suffix and the DAO call, so the two agree.
        Date timestamp = new Date ();
        String timestampStr = SOAPUtil.getDateTime (timestamp);
        String newName;
        int length = timestampStr.length () + collectionName.length ();

        // For example, a 120-character name and a 20-character timestamp give 140, which is 13
        // over 127. The name is cut to its first 107 characters, so the result is exactly 127
        // long.
        if (length > MAX_COLLECTION_NAME) {
            log.warn("Name with timestamp is too long, truncating by " + (length - MAX_COLLECTION_NAME) + " characters");
            newName = collectionName.substring (0, collectionName.length () + MAX_COLLECTION_NAME - length) + timestampStr;
        } else {
            newName = collectionName + timestampStr;
        }
        hubCollectionDAO.deleteCollection (collectionId, newName, timestamp);
    }

    @Override
    public WorkspaceUserRoles getWorkspaceUserRoles() {
        return hubCollectionDAO.getWorkspaceUserRoles();
    }

    /**
     * Orders users by identifier in natural, case-sensitive String order. It has no state, so one
     * shared instance serves every sort.
     */
    private static final class UserNameComparator implements Comparator<AuthenticationEntity> {

        final private static UserNameComparator INSTANCE = new UserNameComparator();

        private UserNameComparator() {

        }

        @Override
        public int compare(AuthenticationEntity u1, AuthenticationEntity u2) {
            return u1.getIdentifier().compareTo(u2.getIdentifier());
        }

    }
}
