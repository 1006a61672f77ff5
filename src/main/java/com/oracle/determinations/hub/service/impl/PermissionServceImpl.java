/*
 * Decides whether a caller's permission context may perform a secured operation. The answer comes
 * back as a yes/no, as an exception, or as a filtered set of targets, workspaces or collection
 * names. Most methods run the same ladder of checks: null inputs deny, an internal system context
 * allows everything, a missing authentication token denies, and a mobile context with a non-mobile
 * user denies. Past that ladder, the target-based methods let an admin through when the
 * operation's role bits contain role 4, and otherwise defer to the token's matching against the
 * operation's role bits. The class holds no state apart from its logger.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.service.CrudType;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * This is the standard implementation of {@link PermissionService}
 * </p>
 */
public class PermissionServceImpl implements PermissionService {
    
    // logging
    private static final Logger log = LogManager.getLogger(PermissionServceImpl.class);

    /**
     * Throws a generic permission exception exactly when hasPermission returns false, so every
     * rule there applies here too, including refusal on null inputs.
     */
    public void assertPermission(PermissionContext context, SecuredOperation checkedOpType) throws HubPermissionException {
        if (!hasPermission(context, checkedOpType)) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }
    }

    public boolean hasPermission(PermissionContext context, SecuredOperation checkedOpType) {
        // A null operation, or one whose CRUD type is DUMMY, is refused before the context is
        // looked at, so such operations are refused even for the internal system context.
        if ((checkedOpType == null) || (checkedOpType.getCrudType() == CrudType.DUMMY)) {
            return false;
        }

        if (context == null) {
            log.info("hasPermission: Context should not be null, but is" );
            return false;
        }

        // The internal system context skips every later check, including the self-details rule and
        // the role match.
        if (context.isInternalSystemPermissionContext()) {
            return true;
        }

        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            log.info("hasPermission: context.getUserRoles() should not be null, but is" );
            return false;
        }

        // Mobile contexts admit only tokens flagged as mobile users; a non-mobile user in a mobile
        // context is refused whatever roles it holds.
        if (context.isMobileContext() && !authToken.isMobileUser()) {
            return false;
        }

        //TODO: Not sure how the best way to handle this specific case should go
        if (checkedOpType == SecuredOperation.SELF_UPDATE_DETAILS || checkedOpType == SecuredOperation.SELF_VIEW_DETAILS) {
            // For self-details operations the object context must equal the token's user name. A
            // mismatch denies at once, while a match must still pass the role check at the end.
            log.debug("Checking permission for self update details for user " + authToken.getUserName());
            if (!authToken.getUserName().equals(context.getObjectContext())) {
                return false;
            }
        }
        
        // Set only for a GSE user changing passwords, and when true it grants permission without
        // consulting the role bits.
        boolean hasCustomPermission = false;
        
        // This is really just a hack to give GSE the ability to change passwords for all users.
        if (context.isGSEUser() && (checkedOpType == SecuredOperation.CHANGE_ALL_USER_PASSWORDS || checkedOpType == SecuredOperation.CHANGE_GSE_USER_PASSWORD)) {
            hasCustomPermission = true;
        }
        
        // Otherwise permission depends on whether the token holds any of the roles encoded in the
        // operation's role bits.
        return hasCustomPermission || authToken.matchesAnyRoles(checkedOpType.getRoleBits());
    }
    
    /**
     * Bulk variant that returns a list of the targets the caller may act on, or an empty list when
     * the context, targets or token is missing or the mobile check fails.
     */
    public <T extends HubCollectionMember> List<T> filterByPermission(PermissionContext context, SecuredOperation checkedOpType, Collection<T> targets) throws HubPermissionException {
        
        // Only operations whose CRUD type is a bulk operation may be filtered; any other type
        // throws rather than returning an empty list.
        if (!checkedOpType.getCrudType().isBulkOperation()) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the bulk operation."));
        }

        if (context == null || targets == null) {
            return Collections.emptyList();
        }
        
        if (context.isInternalSystemPermissionContext()) {
            // The allowed paths build a new ArrayList from the targets, so the caller may change
            // the result without touching the input collection.
            return new ArrayList<>(targets);
        }
        
        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            // The empty results come from Collections.emptyList, which is immutable, unlike the
            // lists returned on success, so callers must not add to them.
            return Collections.emptyList();
        }

        if (context.isMobileContext() && !authToken.isMobileUser()) {
            return Collections.emptyList();
        }
        
        // Admins skip per-target filtering only when the operation's role bits include role 4; for
        // other operations admins are filtered like any other user.
        if (authToken.isAdmin() && Role.roleBitsContainsRole(checkedOpType.getRoleBits(), 4)) {
            return new ArrayList<>(targets);
        }
        
        // The token decides, target by target, which members match any of the operation's roles.
        return authToken.filterByAny(targets, checkedOpType.getRoleBits());

    }

    /**
     * Single-target counterpart that returns the target itself when allowed and null when not.
     * Unlike the bulk variant it never throws and does not require a bulk CRUD type.
     */
    public <T extends HubCollectionMember> T filterByPermission(PermissionContext context, SecuredOperation checkedOpType, T target) {
        if (context == null || target == null) {
            return null;
        }
        
        if (context.isInternalSystemPermissionContext()) {
            return target;
        }
        
        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            return null;
        }
        
        if (context.isMobileContext() && !authToken.isMobileUser()) {
            return null;
        }

        if (authToken.isAdmin() && Role.roleBitsContainsRole(checkedOpType.getRoleBits(), 4)) {
            return target;
        }

        return authToken.acceptAny(target, checkedOpType.getRoleBits()) ? target : null;
    }

    /**
     * Same checks as the single-target filter, but a refusal throws instead of returning null. A
     * null context or target still returns null without throwing, so callers must also handle a
     * null result.
     */
    public <T extends HubCollectionMember> T assertPermissionForTarget(PermissionContext context, SecuredOperation checkedOpType, T target) throws HubPermissionException {
        if ((context == null) || (target == null)) {
            log.info("hasPermission: Context (or target) should not be null, but is" );
            return null;
        }

        if (context.isInternalSystemPermissionContext()) {
            return target;
        }

        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            log.info("hasPermission: context.getUserRoles() should not be null, but is" );
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }
        
        if (context.isMobileContext() && !authToken.isMobileUser()) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        int roleBits = checkedOpType.getRoleBits();
        
        if (authToken.isAdmin() && Role.roleBitsContainsRole(roleBits, 4)) {
            return target;
        }
        
        if (authToken.acceptAny(target, roleBits)) {
            return target;
        }
        
        throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
    }
    
    /**
     * Boolean form of assertPermissionForTarget: the same checks in the same order, with false
     * wherever that method would throw or return null.
     */
    public boolean hasPermissionForTarget(PermissionContext context, SecuredOperation checkedOpType, HubCollectionMember target) {
        if ((context == null) || (target == null)) {
            log.info("hasPermission: Context (or target) should not be null, but is" );
            return false;
        }

        if (context.isInternalSystemPermissionContext()) {
            return true;
        }

        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            log.info("hasPermission: context.getUserRoles() should not be null, but is" );
            return false;
        }

        if (context.isMobileContext() && !authToken.isMobileUser()) {
            return false;
        }

        int roleBits = checkedOpType.getRoleBits();
        
        if (authToken.isAdmin() && Role.roleBitsContainsRole(roleBits, 4)) {
            return true;
        }
        
        return authToken.acceptAny(target, roleBits);
    }
    
    /**
     * {@inheritDoc}
     */
    public Collection<HubCollection> filterWorkspacesForUser(PermissionContext context, SecuredOperation opType, Collection<HubCollection> candidateWorkspaces) throws HubPermissionException {
        // Null inputs return null rather than an empty collection, while a missing token or a
        // mobile mismatch throws.
        if ((context == null) || (candidateWorkspaces == null)) {
            log.info("hasPermission: Context (or candidates) should not be null, but is" );
            return null;
        }
        
        if (context.isInternalSystemPermissionContext()) {
            // This path and the admin shortcut below return the caller's own collection instance,
            // whereas the filtered path builds a new list.
            return candidateWorkspaces;
        }
        
        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            log.info("hasPermission: context.getUserRoles() should not be null, but is" );
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        if (context.isMobileContext() && !authToken.isMobileUser()) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        int roleBits = opType.getRoleBits();
        
        if (authToken.isAdmin() && Role.roleBitsContainsRole(roleBits, 4)) {
            return candidateWorkspaces;
        }

        // Workspaces are matched by name: each candidate is kept, in input order, when the token
        // grants any of the role bits on the collection with that name.
        ArrayList<HubCollection> filteredWorkspaces = new ArrayList<>();
        for (HubCollection workspace : candidateWorkspaces) {
            if (authToken.hubCollectionMatchesAnyRoles(workspace.getName(), roleBits)) {
                filteredWorkspaces.add(workspace);
            }
        }
        return filteredWorkspaces;
    }


    /**
     * {@inheritDoc}
     */
    public SortedSet<String> filterHubCollectionsForUser(PermissionContext context, SecuredOperation opType, Collection<String> candidateCollections) throws HubPermissionException {
        if ((context == null) || (candidateCollections == null)) {
            log.info("hasPermission: Context (or candidates) should not be null, but is" );
            return null;
        }
        
        if (context.isInternalSystemPermissionContext()) {
            // A new TreeSet is built, so the result is sorted in natural String order and
            // duplicate names in the input collapse to one.
            return new TreeSet<String>(candidateCollections);
        }
        
        AuthenticationToken authToken = context.getUserRoles();
        if (authToken == null) {
            log.info("hasPermission: context.getUserRoles() should not be null, but is" );
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        if (context.isMobileContext() && !authToken.isMobileUser()) {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform the operation."));
        }

        int roleBits = opType.getRoleBits();
        
        if (authToken.isAdmin() && Role.roleBitsContainsRole(roleBits, 4)) {
            return new TreeSet<String>(candidateCollections);
        }

        SortedSet<String> filteredCollections = new TreeSet<String>();
        // The loop walks the token's own collections rather than the candidates. A name is kept
        // only when it is also a candidate and the token grants any of the role bits on it, so the
        // result is an intersection. For example, candidates {A, B} and token collections {B, C},
        // where B matches, yield {B}.
        for (String collName : authToken.getHubCollections()) {
        	
        	if ( candidateCollections.contains(collName) && authToken.hubCollectionMatchesAnyRoles(collName, roleBits) ) {
        		filteredCollections.add(collName);
        	}
        }
        
        return filteredCollections;
    }

}
