/*
 * Declares collection operations: create, look up by name or id, edit, change status, schedule
 * deletion, and list what is grouped under given collections. Every method except
 * getWorkspaceUserRoles takes a PermissionContext for the permission checks. The length constants
 * give callers shared bounds for validating names and descriptions.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface HubCollectionService {

    /**
     * Collection names are bounded from 2 up to 63 characters; the description limit matches
     * DeploymentService's 255.
     */
    public static final int MAX_CHARACTERS_NAME = 63;
    public static final int MIN_CHARACTERS_NAME = 2;
    public static final int MAX_CHARACTERS_DESCRIPTION = 255;
   
    /**
     * Status is passed as a raw int. The reference names map from a key to a list of names, the
     * same shape that getReferenceNames returns.
     */
    public int addCollection(String collectionName, String description, int status,
        Map<String, List<String>> referenceNamesmap, PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

    public HubCollection getCollectionByName(String collectionName, PermissionContext ctx)
        throws HubPermissionException, HubRuntimeException;

    public HubCollection getCollectionById(int collectionId, PermissionContext ctx)
        throws HubPermissionException, HubRuntimeException;

    public Map<String, List<String>> getReferenceNames(String collectionName, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;
    
    /**
     * The flag decides whether collections waiting for a scheduled deletion are included.
     */
    public List<HubCollection> getAllCollections(boolean includeScheduledDeleteCollections, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;
    
    /**
     * This and the other ...ByCollection queries take several collection names and return a map
     * whose values are name lists, so callers can query many collections in one call.
     */
    public Map<String,List<String>> getDataServiceNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;

    public Map<String, List<String>> getUserNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;
    
    public List<AuthenticationEntity> getUsersByCollectionName(String collectionName, boolean global, PermissionContext ctx) 
            throws HubPermissionException, HubRuntimeException;

    public Map<String,List<String>> getProjectNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;

    public Map<String,List<String>> getDeploymentNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException;
    
    /**
     * One overload renames the collection; the other changes its connection and reference names
     * instead.
     */
    public void editCollection(int collectionId, String description, String name,
        PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

    public void editCollection(int collectionId, String description, String connectionName,
        Map<String, List<String>> referenceNamesMap, PermissionContext ctx) throws HubPermissionException, HubRuntimeException;
    
    public void changeStatus(String collectionName, int status, PermissionContext ctx) 
            throws HubPermissionException, HubRuntimeException;

    /**
     * Deletion is scheduled a given number of seconds ahead, which is why getAllCollections can
     * include or exclude such collections.
     */
    public void deleteCollection(String collectionName, int scheduledDeleteSeconds, PermissionContext ctx) 
        throws HubRuntimeException, HubPermissionException;
    
    /**
     * The only method here that takes no permission context.
     */
    public WorkspaceUserRoles getWorkspaceUserRoles();
    
}
