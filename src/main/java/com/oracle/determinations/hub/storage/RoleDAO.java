package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Role;

import java.util.Collection;
import java.util.SortedMap;

/**
 * The roles that users hold in collections (ROLE, AUTH_ROLE_COLL).
 */
public interface RoleDAO {

    /**
     * @return the user's roles in the collection, by role name
     */
    SortedMap<String, Role> getRoleIdsForUserCollection(int userId, int collectionId) throws HubStorageException;

    /**
     * Replaces the user's roles in the collection with the named roles.
     */
    void setRolesForUserCollection(int userId, int collectionId, Collection<String> roleNames) throws HubStorageException;

    /**
     * Takes the role away from every user of the given user type, in all collections.
     */
    void deleteRoleForUserType(String roleName, int userType) throws HubStorageException;
}
