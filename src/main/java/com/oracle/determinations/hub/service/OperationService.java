package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationStatus;
import com.oracle.determinations.hub.model.OperationType;
import com.oracle.determinations.hub.model.PermissionContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for operations tied to deployment versions. They are addressed either by deployment name
 * and version number or by model objects.
 */
public interface OperationService {

    /**
     * Creates and schedules operations for the specified deployment and version
     */
    public void createDeploymentVersionOperations(String deploymentName, int versionNumber,
        List<Operation> operations, PermissionContext ctx) throws HubPermissionException, HubServiceException;

    /**
     * Links operations that already exist, by id, to a deployment version instead of creating new
     * ones.
     */
    public void createDeploymentVersionOperationLinks(String deploymentName, int versionNumber, List<Integer> operationIds,
        PermissionContext ctx) throws HubPermissionException, HubServiceException;

    /**
     * Marks operations as retired
     */
    public void retireOperations(List<Integer> operationIds, PermissionContext ctx) throws HubPermissionException, HubServiceException;

    /**
     * Get all operations of the specified types and/or in the specified states
     * If types is empty or null, this returns all types
     * If states is empty or null, this returns all states
     */
    public List<Operation> findOperations(List<OperationType> types, List<OperationState> states, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    /**
     * Lookup by numeric id or by name.
     */
    public Operation getOperation(int operationId, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    public Operation getOperation(String operationName, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    /**
     * The same query, taking either a name and a number or the model objects.
     */
    public List<Operation> findOperationsForDeploymentVersion(String deploymentName, int deploymentVersion, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    public List<Operation> findOperationsForDeploymentVersion(Deployment deployment, DeploymentVersion deploymentVersion, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    /**
     * Returns the latest operations of the deployment; no version is given.
     */
    public List<Operation> findLatestOperationsForDeployment(String deploymentName, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;

    /**
     * Retrieves all operations of the given deployment, grouped by integer key
     *
     * @param deployment - Controls whose operations to retrieve.
     */
    public Map<Integer, List<Operation>> findAllOperationsForDeployment(Deployment deployment);

    /**
     * Returns a single operation for the given type on that version.
     */
    public Operation findOperationForDeploymentVersionOperationType(String deploymentName, int versionNumber, OperationType type, PermissionContext ctx)
        throws HubPermissionException, HubServiceException;
    
    /**
     * The DataService is passed alongside the operation to both the update and the status calls.
     */
    public void updateOperation(Operation operation, DataService dataService, PermissionContext ctx) throws HubPermissionException, HubServiceException;

    public OperationStatus getOperationStatus(Operation operation, DataService dataService, PermissionContext ctx) throws HubPermissionException, HubServiceException;

    /**
     * Finds any non-retired, unregistered operations, so that they can be marked as failed (rather than stay pending for
     * eternity). May return an empty set, but not null.
     */
    public Set<Integer> findDeploymentsWithActiveUnregisteredOperations();

}
