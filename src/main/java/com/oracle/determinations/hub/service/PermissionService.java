package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Checks come at two levels. assertPermission and hasPermission look only at the operation in the
 * context. The target methods also require the permission on every collection the member belongs
 * to, and a superuser role passes regardless. Each check exists in an assert form, which throws
 * HubPermissionException, and a has form, which returns a boolean. Filter methods must return new
 * collections and leave their input unchanged.
 */
public interface PermissionService {

    /**
     * Asserts that the given context has permission to perform the given operation, aborting if not
     */
    void assertPermission(PermissionContext ctx, SecuredOperation operation) throws HubPermissionException;

    /**
     * Checks whether the given action is allowed in the given context
     * 
     * @param ctx - The Permission context to check
     * @return true if the user is allowed the operation, else false
     */
    boolean hasPermission(PermissionContext ctx, SecuredOperation operation);

    /**
     * Filters all operable HubCollectionMembers (for the operation and role specified in ctx) from the list
     * of all HubCollectionMembers passed in. (User has to have permissions for all collections)
     * 
     * Note: Do not remove items from collection, create a new collection to retain immutability
     * 
     * @param allCollectionMembers - The members to filter
     * @param ctx - The permission context
     * @return a list of all operable collection members 
     */
    <T extends HubCollectionMember> List<T> filterByPermission(PermissionContext ctx, SecuredOperation operation, Collection<T> allCollectionMembers) 
            throws HubPermissionException;
    
    /**
     * Filters a HubCollectionMember (if they have permission)
     * 
     * Note: Do not remove items from collection, create a new collection to retain immutability
     * 
     * @param collectionMember - The member to filter
     * @param ctx - The permission context
     * @return the HubCollectionMember if operable otherwise null
     */
    <T extends HubCollectionMember> T filterByPermission(PermissionContext ctx, SecuredOperation operation, T collectionMember);

    /**
     * Checks if the user has permission to perform requested operation on ALL of the provided collections. If the user has the permission in the requested context on all collections or they have the permission in the superuser role the given target object is returned. Otherwise a HubPermissionException is thrown.
     * 
     * @param ctx - the permission context
     * @param operation - the op to validate for
     * @param target - the HubCollectionMember object to return
     * @return the given target object
     * @throws HubPermissionException - when the user does not have the permission in the requested context on all of the provided collections
     */
    public <T extends HubCollectionMember> T assertPermissionForTarget(PermissionContext ctx, SecuredOperation operation, T target) 
            throws HubPermissionException;
    
    /**
     * Checks if the user is allowed to perform requested operation on ALL of the provided collections. If the user has the permission in the requested context on all collections or they have the permission in the superuser role it returns true. If the user does not have the permission it will return false.
     * 
     * @param ctx - the permission context
     * @param operation - the op to validate for
     * @param target - the HubCollectionMember object to check
     * @return true if the operation is allowed on the target, else false
     */
    public boolean hasPermissionForTarget(PermissionContext ctx, SecuredOperation operation, HubCollectionMember target);

    /**
     * Filters all operable collection names (for the operation and role specified in ctx) from the list of all collection names passed
     * in. (User has to have permissions for all collections)
     * 
     * @param allCollectionNames - list of collections to filter on
     * @param ctx - the permission context
     * @return a list of all filtered collections
     * @throws HubPermissionException - In case of any error
     */
    SortedSet<String> filterHubCollectionsForUser(PermissionContext ctx, SecuredOperation operation, Collection<String> allCollectionNames)
            throws HubPermissionException;
    
    /**
     * Like filterHubCollectionsForUser, but takes and returns HubCollection objects rather than
     * names.
     */
    Collection<HubCollection> filterWorkspacesForUser(PermissionContext ctx, SecuredOperation operation, 
            Collection<HubCollection> allWorkspaces) throws HubPermissionException;
    
}
