package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceWorkspaces;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * Data access contract for Ampere hub collection and operations with collection binding.
 */
public interface HubCollectionDAO {

    /**
     * Creates new collection into persistent storage.
     *
     * @param collection a collection to be created
     * @return an identification of the newly created collection
     * @throws HubStorageException any error preventing proper execution
     */
    public int create(HubCollection collection) throws HubStorageException;

    /**
     * Updates selected parameters of the collection.
     *
     * @param collection a collection instance to be updated
     * @throws HubStorageException any error preventing proper execution
     */
    public void update(HubCollection collection) throws HubStorageException;

    /**
     * Returns collections for all Ampere hub defined collections.
     *
     * @param getDeleted should this return result contain deleted collections
     * @return a full list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getAllCollections(boolean getDeleted) throws HubStorageException;

    /**
     * Returns a collection of specified {@code name}.
     *
     * @param name a name to search for
     * @return a collection or <code>null</code> if no collection of such name exists
     * @throws HubStorageException any error preventing proper execution
     */
    public HubCollection getCollectionByName(String name) throws HubStorageException;

    /**
     * Returns a collection of specified {@code id}.
     *
     * @param id an ID to search for
     * @return a collection or <code>null</code> if no collection of such name exists
     * @throws HubStorageException any error preventing proper execution
     */
    public HubCollection getCollectionById(int id) throws HubStorageException;

    /**
     * Returns collections for specified names.
     *
     * @param names a list of names to search for
     * @return a map of name to collection or <code>null</code> if no collection exist
     * @throws HubStorageException any error preventing proper execution
     */
    public SortedMap<String, HubCollection> getCollectionsByName(Collection<String> names) throws HubStorageException;

    /**
     * Changes status of selected collection.
     *
     * @param collectionId an ID of the collection to be updated
     * @param status       a new status
     * @throws HubStorageException any error preventing proper execution
     */
    public void changeCollectionStatus(int collectionId, int status) throws HubStorageException;

    /**
     * Marks specified collection as deleted.
     *
     * @param collectionId an ID of the collection to be deleted
     * @param userId a backend user ID responsible for the deletion
     * @param timeMs a time of the deletion operation in milliseconds from the epoch
     * @throws HubStorageException any error preventing proper execution
     */
    public void deleteCollection(int collectionId, String userId, Date timeMs) throws HubStorageException;

    /**
     * Returns a list of collections bound to a user with id {@code userId}.
     *
     * @param userId an ID of the user
     * @param getDeleted should this return result contain deleted collections
     * @return a list of collections bound to the user
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByUserId(int userId, boolean getDeleted) throws HubStorageException;

    /**
     * Returns user IDs of users bound to the collection{@code collectionId}.
     *
     * @param collectionName a name of the collection
     * @return a set of user IDs
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Integer> getUserIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns collections for specified dataServiceId, based on records in workspaces table.
     *
     * @param dataServiceId the id of dataservice to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByDataServiceId(int dataServiceId, boolean getDeleted) throws HubStorageException;

    /**
     * Returns the workspaces records entries from the database for all dataservices.
     *
     * @return DataServiceWorkspaces instance representing all records
     */
    public DataServiceWorkspaces getDataServiceWorkspaces();

    /**
     * Deletes all workspace entries for a specified dataServiceId, and inserts new workspace entries
     * for an array of collection names.
     *
     * @param dataServiceId   the id of the dataservice to use for updating workspaces
     * @param collectionNames the names of the collections to insert into workspaces records
     * @throws HubStorageException any error preventing proper execution
     */
    public void setCollectionsForDataServiceId(int dataServiceId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns a list of Ampere hub data service IDs bound to the collection {@code collectionId}.
     *
     * @param collectionName the id of the collection to be managed
     * @return a list of data service IDs
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Integer> getDataServiceIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns collections for specified projectId, based on records in workspaces table.
     *
     * @param projectId the id of project to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByProjectId(int projectId, boolean getDeleted) throws HubStorageException;

    /**
     * Deletes all workspace entries for a specified projectId, and inserts new workspace entries
     * for an array of collection names.
     *
     * @param projectId   the id of the project to use for updating workspaces
     * @param collectionNames the names of the collections to insert into workspaces records
     * @throws HubStorageException any error preventing proper execution
     */
    public void setCollectionsForProjectId(int projectId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns a list of Ampere hub project IDs bound to the collection {@code collectionId}.
     *
     * @param collectionName the id of the collection to be managed
     * @return a list of project IDs
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Integer> getProjectIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns collections for specified deploymentId, based on records in workspaces table.
     *
     * @param deploymentId the id of deployment to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByDeploymentId(int deploymentId, boolean getDeleted) throws HubStorageException;

    /**
     * Deletes all workspace entries for a specified deploymentId, and inserts new workspace entries
     * for an array of collection names.
     *
     * @param deploymentId   the id of the deployment to use for updating workspaces
     * @param collectionNames the names of the collections to insert into workspaces records
     * @throws HubStorageException any error preventing proper execution
     */
    public void setCollectionsForDeploymentId(int deploymentId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns a list of Ampere hub deployment IDs bound to the collection {@code collectionId}.
     *
     * @param collectionName the id of the collection to be managed
     * @return a list of deployment IDs
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Integer> getDeploymentIdsForCollection(String collectionName) throws HubStorageException;


    /**
     * Returns the deployments bound to the data service.
     *
     * @param dataServiceId  the id of the data service
     * @param includeDeleted should this return result contain deleted entries
     * @return a set of deployments associated with the data service
     * @throws HubStorageException any error preventing proper execution
     */
    public Set<String> getDeploymentsByDataServiceId(Integer dataServiceId, boolean includeDeleted) throws HubStorageException;

    /**
     * Returns collections for specified moduleId, based on records in workspaces table.
     *
     * @param moduleId the id of module to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByModuleId(int moduleId, boolean getDeleted) throws HubStorageException;

    /**
     * Returns collections for specified moduleVersionId, based on records in workspaces table.
     *
     * @param moduleVersionId the id of module version to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByModuleVersionId(int moduleVersionId, boolean getDeleted) throws HubStorageException;


    /**
     * Returns collections for specified module name, based on records in workspaces table.
     *
     * @param allVersionsModuleName the name of all versions of module to use for retrieving collections
     * @param getDeleted    should this return result contain deleted collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByModuleName(String allVersionsModuleName, boolean getDeleted) throws HubStorageException;

    /**
     * Deletes all workspace entries for a specified moduleId, and inserts new workspace entries
     * for an array of collection names.
     *
     * @param moduleId   the id of the module to use for updating workspaces
     * @param collectionNames the names of the collections to insert into workspaces records
     * @throws HubStorageException any error preventing proper execution
     */
    public void setCollectionsForModuleId(int moduleId, Collection<String> collectionNames) throws HubStorageException;

    /**
     * Returns a list of Ampere hub module IDs bound to the collection {@code collectionId}.
     *
     * @param collectionName the id of the collection to be managed
     * @return a list of module IDs
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Integer> getModuleIdsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns collections for specified operationId, based on records in operations table.
     *
     * @param operationId the id of operation to use for retrieving collections
     * @return A list of collections
     * @throws HubStorageException any error preventing proper execution
     */
    public List<HubCollection> getCollectionsByOperationId(int operationId) throws HubStorageException;

    /**
     * Returns all workspace role records.
     *
     * @return workspace role record instance
     */
    public WorkspaceUserRoles getWorkspaceUserRoles();

    /**
     * Returns all workspace user records by {@code userId}.
     *
     * @param userId a user ID to search for
     * @return workspace user record instance
     */
    public WorkspaceUserRoles getWorkspaceUserRolesByUserId(int userId);
}
