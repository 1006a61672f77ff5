package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Storage of operations and their links to deployments and deployment versions. The operations
 * with a declared HubStorageException report storage failures through it.
 */
public interface OperationDAO {
    /**
     * Retrieves the given operation
     * @param id operation id
     * @return operation, or null if not found
     * @throws HubStorageException
     */
    Operation getOperation(int id) throws HubStorageException;

    /**
     * Overload of getOperation that takes the id as a String.
     */
    Operation getOperation(String id) throws HubStorageException;

    /**
     * Retrieves operations matching the given filters.
     * @param operationTypes list of operation types to match. If null or empty, no filtering is done
     * @param operationStates list of states to match. If null or empty, no filtering is done
     * @return list of operations. May be empty, but never null.
     * @throws HubStorageException
     */
    List<Operation> findOperations(List<OperationType> operationTypes, List<OperationState> operationStates) throws HubStorageException;

    /**
     * Finds all operations associate with the given deployment version.
     * @param deploymentVersionId
     * @return list of operations, which may be empty, but never null
     * @throws HubStorageException
     */
    List<Operation> findOperationsForDeploymentVersion(int deploymentVersionId) throws HubStorageException;

    /**
     * Finds latest operations (most recent for each type) associated with the given deployment
     * @param deploymentId
     * @return list of operations, which may be empty, but never null
     * @throws HubStorageException
     */
    List<Operation> findLatestOperationsForDeployment(int deploymentId) throws HubStorageException;

    /**
     * Finds all operations associated with the given deployment
     * @param deploymentId
     * @return map of operation lists
     */
    Map<Integer, List<Operation>> findAllOperationsForDeployment(int deploymentId);

    /**
     * Looks up the operation of the given type for one deployment version.
     */
    Operation findOperationForDeploymentVersionOperationType(int deploymentVersionId, OperationType type) throws HubStorageException;

    /**
     * Creates a new operation for the specific deployment version
     * @param deploymentVersionId
     * @param operation
     * @throws HubStorageException
     */
    void createDeploymentVersionOperation(int deploymentVersionId, Operation operation) throws HubStorageException;

    /**
     * Creates link between an existing operation  and the given deployment version
     * @param deploymentVersionId
     * @param operationId
     * @throws HubStorageException
     */
    void createDeploymentVersionOperationLink(int deploymentVersionId, int operationId) throws HubStorageException;

    /**
     * Updates the given operation
     * @param operation
     * @throws HubStorageException
     */
    void updateOperation(Operation operation) throws HubStorageException;


    /**
     * Deletes all the operations associated with the given deployment version
     * @param deploymentVersionId
     * @throws HubStorageException
     */
    void deleteOperationsForDeploymentVersion(int deploymentVersionId) throws  HubStorageException;

    /**
     * Deletes all the operations associated with the given deployment
     * @param deploymentId
     * @throws HubStorageException
     */
    void deleteOperationsForDeployment(int deploymentId) throws  HubStorageException;

    /**
     * Returns set of all deployments with active operations that need to be watched
     * @return set of deployment IDs to be watched
     */
    Set<Integer> findDeploymentsWithActiveUnregisteredOperations();
}
