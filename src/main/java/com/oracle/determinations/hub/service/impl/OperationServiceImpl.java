/*
 * Looks up, lists, creates, links, updates and retires operations, and probes whether a registered
 * operation's status endpoint answers. Most public methods first assert a broad permission, then
 * read or write through the operation DAO. They attach collection names to each operation, taken
 * either from the collection DAO per operation or from a deployment the caller supplies. Then they
 * check permission on the single result or filter the list. Storage failures are logged and
 * wrapped as service errors. Deployment name and version number pairs are turned into a stored
 * deployment version before any operation query. Status checks send an HTTP GET through a nested
 * object that both builds the request and reads the response.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.OperationAlreadyRegisteredException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationStatus;
import com.oracle.determinations.hub.model.OperationType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.authorization.RESTBasicAuthorization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operation service implementation.
 * 
 */
public class OperationServiceImpl implements OperationService
{
    /**
     * Object logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(OperationServiceImpl.class);

    /**
     * Operation DAO.
     */
    private final OperationDAO operationDAO;

    /**
     * Deployment DAO.
     */
    private final DeploymentDAO deploymentDAO;
    
    /**
     * Collection DAO.
     */
    private final HubCollectionDAO collectionDAO;
    
    /**
     * Permission service.
     */
    private final PermissionService permissionService;
    
    /**
     * Create operation service.
     * 
     * @param operationDAO Operation DAO
     * @param deploymentDAO Deployment DAO
     * @param collectionDAO Collection DAO
     * @param permissionService Permission service
     */
    public OperationServiceImpl(OperationDAO operationDAO,
                                DeploymentDAO deploymentDAO,
                                HubCollectionDAO collectionDAO,
                                PermissionService permissionService)
    {
        // All four collaborators are kept for the instance's lifetime, and the service holds no
        // other state between calls.
        this.operationDAO = operationDAO;
        this.deploymentDAO = deploymentDAO;
        this.collectionDAO = collectionDAO;
        this.permissionService = permissionService;
    }
    
    /**
     * Augments an operation with any associated collections.
     * 
     * @param operation Operation
     * @return Operation with collection names
     * @throws HubStorageException Storage error
     */
    private Operation augmentOperationWithCollections(Operation operation)
        throws HubPermissionException, HubStorageException
    {
        // A null operation, or one with no id yet, is returned unchanged, so a failed DAO lookup
        // yields null here rather than an error. Otherwise the operation's collection names are
        // replaced in place and the same instance is returned, which lets callers wrap a DAO call
        // directly.
        if (operation != null && operation.getId() != null)
        {
            List<HubCollection> collections = collectionDAO.getCollectionsByOperationId(operation.getId());
            operation.setCollectionNames(HubCollection.namesFromHubCollections(collections));
        }
        return operation;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Operation getOperation(int operationId, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Getting operation for specific identifier: " + operationId);
        
        // The broad check runs before any storage read, so a caller without VIEW_OPERATIONS never
        // reaches the DAO. The per-target check has to wait until the operation is loaded.
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_OPERATIONS);
        
        try
        {
            // Collection names are attached before the target check, so that check receives the
            // operation with its collections filled in. If no operation has this id, null passes
            // through augmentation and is handed to the target check.
            Operation operation = augmentOperationWithCollections(operationDAO.getOperation(operationId));
            
            permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_OPERATIONS, operation);
            
            return operation;
        }
        catch (HubStorageException ex)
        {
            // Only storage errors are caught here. A HubPermissionException from the target check
            // propagates unchanged to the caller.
            LOGGER.error("Could not retrieve operation: " + ex.getMessage());
            throw new HubServiceException("Could not retrieve operation by identifier", ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Operation getOperation(String operationName, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Getting operation for specific name: " + operationName);
        
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_OPERATIONS);
        
        try
        {
            // Same flow as the lookup by id: broad check, load by name, attach collections, then
            // the target check on the loaded operation.
            Operation operation = augmentOperationWithCollections(operationDAO.getOperation(operationName));
            
            permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_OPERATIONS, operation);
            
            return operation;
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not retrieve operation: " + ex.getMessage());
            throw new HubServiceException("Could not retrieve operation by name", ex);
        }
    }
    
    /**
     * Gets the specified deployment.
     * 
     * @param deploymentName Deployment name
     * @return Deployment
     * @throws HubServiceException Deployment not found
     * @throws HubStorageException Database access error
     */
    private Deployment getDeployment(String deploymentName)
        throws HubServiceException, HubStorageException
    {
        // A missing deployment becomes a HubServiceException that names it.
        // findLatestOperationsForDeployment does its own lookup instead and treats a missing
        // deployment as an empty result.
        Deployment deployment = deploymentDAO.findDeployment(deploymentName);
        if (deployment == null)
        {
            throw new HubServiceException("Could not find deployment: " + deploymentName);
        }
        
        return deployment;
    }
    
    /**
     * Gets the specified deployment version.
     * 
     * @param deploymentName Deployment name
     * @param versionNumber Version number
     * @return Deployment version
     * @throws HubServiceException Deployment version not found
     * @throws HubStorageException Database access error
     */
    private DeploymentVersion getDeploymentVersion(String deploymentName, int versionNumber)
        throws HubServiceException, HubStorageException
    {
        // Resolution is two steps: the name gives the deployment identity, then the version number
        // is looked up within that deployment. For deployment "Payroll" version 3 with no such
        // version, the message reads "Could not find deployment version: Payroll:3".
        Deployment deployment = getDeployment(deploymentName);
        
        DeploymentVersion version = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), versionNumber);
        if (version == null)
        {
            throw new HubServiceException("Could not find deployment version: " + deploymentName + ":" + versionNumber);
        }
        
        return version;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Operation> findOperations(List<OperationType> types, List<OperationState> states, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Finding operations for types and states");
        
        permissionService.assertPermission(ctx, SecuredOperation.LIST_OPERATIONS);
        
        try
        {
            // Each operation in the DAO result is augmented in place, so the list passed to the
            // filter holds the same objects with collection names set.
            List<Operation> operations = operationDAO.findOperations(types, states);
            
            for (Operation operation : operations)
            {
                augmentOperationWithCollections(operation);
            }
            // Filtering happens after augmentation, so the permission filter can see each
            // operation's collections. The caller gets the filtered list back, not the DAO list.
            return permissionService.filterByPermission(ctx, SecuredOperation.LIST_OPERATIONS, operations);
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not find operations by types and states: " + ex.getMessage());
            throw new HubServiceException("Could not find operations by types and states", ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Operation> findOperationsForDeploymentVersion(String deploymentName, int versionNumber, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Finding operations for deployment version: deploymentName=" + deploymentName +
                     ", versionNumber=" + versionNumber);
        
        permissionService.assertPermission(ctx, SecuredOperation.LIST_OPERATIONS);
        
        try
        {
            // A missing deployment or version throws HubServiceException directly. The catch below
            // only handles storage errors, so that exception reaches the caller unchanged.
            DeploymentVersion version = getDeploymentVersion(deploymentName, versionNumber);
            
            List<Operation> operations = operationDAO.findOperationsForDeploymentVersion(version.getId());
            
            for (Operation operation : operations)
            {
                augmentOperationWithCollections(operation);
            }
            
            return permissionService.filterByPermission(ctx, SecuredOperation.LIST_OPERATIONS, operations);
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not find operations for deployment version: " + ex.getMessage());
            throw new HubServiceException("Could not find operations for deployment version", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Operation> findOperationsForDeploymentVersion(Deployment deployment, DeploymentVersion version, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        // The version is dereferenced in this log line, before the permission check, so it must
        // not be null.
        LOGGER.debug("Finding operations for deployment version id: " + version.getId());
        
        permissionService.assertPermission(ctx, SecuredOperation.LIST_OPERATIONS);
        
        try
        {
            List<Operation> operations = operationDAO.findOperationsForDeploymentVersion(version.getId());
            for (Operation operation : operations)
            {
                // This avoids one collection query per operation by copying the given deployment's
                // names onto every operation. The caller must therefore pass the deployment that
                // owns this version, since the pairing is not checked.
                operation.setCollectionNames(deployment.getCollectionNames());
            }
            
            return permissionService.filterByPermission(ctx, SecuredOperation.LIST_OPERATIONS, operations);
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not find operations for deployment version: " + ex.getMessage());
            throw new HubServiceException("Could not find operations for deployment version", ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Operation> findLatestOperationsForDeployment(String deploymentName, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Finding latest operations for deployment: deploymentName=" + deploymentName);
        
        permissionService.assertPermission(ctx, SecuredOperation.LIST_OPERATIONS);
        
        try
        {
            // An unknown deployment name is not an error here. The method then returns this empty
            // list.
            List<Operation> result = new ArrayList<Operation>();
            
            Deployment deployment = deploymentDAO.findDeployment(deploymentName);
            if (deployment != null)
            {
                List<Operation> operations = operationDAO.findLatestOperationsForDeployment(deployment.getIdentity());
                
                for (Operation operation : operations)
                {
                    augmentOperationWithCollections(operation);
                    // The single-operation filter returns null when the caller may not list that
                    // operation. Only permitted operations are added, in the order the DAO
                    // returned them.
                    if (permissionService.filterByPermission(ctx, SecuredOperation.LIST_OPERATIONS, operation) != null)
                    {
                        result.add(operation);
                    }
                }
            }
            return result;
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not find latests operations for deployment: " + ex.getMessage());
            throw new HubServiceException("Could not find latest operations for deployment", ex);
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, List<Operation>> findAllOperationsForDeployment(Deployment deployment)
    {
        // No permission check is made here. The map from the DAO is changed in place, with every
        // operation in every list given the deployment's collection names, and then returned. An
        // empty map is returned as is.
        Map<Integer, List<Operation>> result = operationDAO.findAllOperationsForDeployment(deployment.getIdentity());
        for (List<Operation> operations : result.values())
        {
            for (Operation operation : operations)
            {
                operation.setCollectionNames(deployment.getCollectionNames());
            }
        }
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Operation findOperationForDeploymentVersionOperationType(String deploymentName, int versionNumber, OperationType operationType, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Finding operation for deployment version operation type: deploymentName=" + deploymentName +
                     ", versionNumber=" + versionNumber + ", operationType=" + operationType);
        
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_OPERATIONS);
        
        try
        {
            DeploymentVersion version = getDeploymentVersion(deploymentName, versionNumber);
            
            Operation operation = operationDAO.findOperationForDeploymentVersionOperationType(version.getId(), operationType);
            // When no operation matches the type, null is returned without augmentation or a
            // target check. Only a found operation is checked against the caller's permissions.
            if (operation != null)
            {
                augmentOperationWithCollections(operation);
                
                permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_OPERATIONS, operation);
            }
            
            return operation;
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not find operation for deployment version and type: " + ex.getMessage());
            throw new HubServiceException("Could not find operation for deployment version and type", ex);
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateOperation(Operation operation, DataService dataService, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Updating existing operation: " + operation.getId());
        
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_OPERATIONS);
        
        try
        {
            // Both the permission check and the invoke URL comparison use the stored operation,
            // not the incoming one, so a caller cannot gain access by changing collections in the
            // request.
            Operation existingOperation = augmentOperationWithCollections(operationDAO.getOperation(operation.getId().intValue()));
            
            permissionService.assertPermissionForTarget(ctx, SecuredOperation.UPDATE_OPERATIONS, existingOperation);
            
            // The invoke URL cannot be changed while the current one is active
            if (!StringUtils.equals(existingOperation.getInvokeUrl(), operation.getInvokeUrl()))
            {
                // The probe uses the stored operation, so it reaches the current status endpoint
                // rather than the new one. getOperationStatus asserts VIEW_OPERATIONS again, so
                // the caller also needs view rights when the URL changes.
                OperationStatus operationStatus = getOperationStatus(existingOperation, dataService, ctx);
                // Only ACTIVE blocks the change. UNREGISTERED and UNREACHABLE both let the new
                // invoke URL be saved.
                if (operationStatus == OperationStatus.ACTIVE)
                {
                    LOGGER.debug("Cannot change the 'invokeUrl' for the operation as the current 'invokeUrl' is active.");
                    throw new OperationAlreadyRegisteredException(operation.getId().intValue());
                }
            }
            
            // The incoming operation is what gets written. The stored copy loaded above only
            // serves the checks.
            operationDAO.updateOperation(operation);
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not update operation: " + ex.getMessage());
            throw new HubServiceException("Could not update operation", ex);
        }

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public OperationStatus getOperationStatus(Operation operation, DataService dataService, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Checking operation status: " + operation.getName());
        
        // Both the broad and the target check run even when updateOperation calls in, so status
        // checks are always permission-gated.
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_OPERATIONS);
        
        try
        {
            permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_OPERATIONS, operation);
            
            // Don't check status for unregistered operations
            if (!operation.isRegistered())
            {
                return OperationStatus.UNREGISTERED;
            }
            
            try
            {
                // One object serves as both request builder and response parser, which is why the
                // same instance is passed twice to send below. A new client is built for each
                // check, so authorization set here never leaks to another call.
                RESTClientOperationStatusCheck check = new RESTClientOperationStatusCheck(operation);
                
                HttpRESTClient client = new HttpRESTClient();
                // Basic authorization is added only when a data service with a service password is
                // given. Otherwise the status request is sent without credentials.
                if (dataService != null && dataService.hasServicePassword())
                {
                    client.setAuthorization(new RESTBasicAuthorization(dataService.getServiceUser(),
                                                                       dataService.getDecodedServicePassword()));
                }
                client.send(check, check);
                
                // The check's flag starts false and only a success response code sets it. A
                // completed send with an error code therefore yields UNREACHABLE.
                return (check.isSuccess() ? OperationStatus.ACTIVE : OperationStatus.UNREACHABLE);
            }
            catch (HubRuntimeException ex)
            {
                // A HubRuntimeException from decoding the service password is turned into a
                // checked service error instead of reaching the caller unchecked.
                throw new HubServiceException("Could not decode authentication details to check operation status");
            }
            catch (IOException ex)
            {
                // Network failure is an expected outcome of a status probe, so it maps to
                // UNREACHABLE rather than an error.
                return OperationStatus.UNREACHABLE;
            }
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not check operation status: " + ex.getMessage());
            throw new HubServiceException("Could not check operation status", ex);
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void createDeploymentVersionOperations(String deploymentName, int versionNumber, List<Operation> operations, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Creating operations for deployment version: deploymentName=" + deploymentName +
                     ", versionNumber=" + versionNumber);
        
        // Only the broad CREATE check is made. The new operations have no stored collections yet
        // to check against.
        permissionService.assertPermission(ctx, SecuredOperation.CREATE_OPERATIONS);
        
        try
        {
            // Locate the deployment version
            DeploymentVersion version = getDeploymentVersion(deploymentName, versionNumber);
            
            // Create the operations
            for (Operation operation : operations)
            {
                // Operations are created one at a time. A storage failure stops the loop at that
                // operation and reaches the caller wrapped as a service error.
                operationDAO.createDeploymentVersionOperation(version.getId(), operation);
            }
        }
        catch (HubStorageException ex)
        {
            throw new HubServiceException("Could not create deployment version operations", ex);
        }

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void createDeploymentVersionOperationLinks(String deploymentName, int versionNumber, List<Integer> operationIds, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Linking existing operations to deployment version: deploymentName=" + deploymentName +
                     ", versionNumber=" + versionNumber);
        
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_OPERATIONS);
        
        try
        {
            // Locate the deployment version
            DeploymentVersion version = getDeploymentVersion(deploymentName, versionNumber);
            
            // Link the operations
            for (Integer operationId : operationIds)
            {
                // Each id is loaded from storage first, and the stored operation's id is what gets
                // linked to the version.
                Operation operation = operationDAO.getOperation(operationId.intValue());
                
                operationDAO.createDeploymentVersionOperationLink(version.getId(), operation.getId());
            }
        }
        catch (HubStorageException ex)
        {
            LOGGER.error("Could not create link between deployment version and existing operation: " + ex.getMessage());
            throw new HubServiceException("Could not create link between deployment version and existing operation", ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void retireOperations(List<Integer> operationIds, PermissionContext ctx)
        throws HubPermissionException, HubServiceException
    {
        LOGGER.debug("Retiring existing operations");
        
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_OPERATIONS);
        
        // Each operation is loaded, target-checked, marked SUPERSEDED and saved in turn. A
        // permission or storage failure on one stops the loop, and operations already processed
        // stay retired.
        for (Integer operationId : operationIds)
        {
            try
            {
                Operation operation = augmentOperationWithCollections(operationDAO.getOperation(operationId.intValue()));
                
                permissionService.assertPermissionForTarget(ctx, SecuredOperation.UPDATE_OPERATIONS, operation);
                
                // Only the state changes. Augmentation overwrote the collection names just before,
                // so the update writes the operation as just loaded except for its state.
                operation.setState(OperationState.SUPERSEDED);
                operationDAO.updateOperation(operation);
            }
            catch (HubStorageException ex)
            {
                LOGGER.error("Could not retire existing operation: " + ex.getMessage());
                throw new HubServiceException("Could not retire existing operation", ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> findDeploymentsWithActiveUnregisteredOperations()
    {
        // Pass-through to the DAO with no permission check and no error wrapping.
        return operationDAO.findDeploymentsWithActiveUnregisteredOperations();
    }
    
    /**
     * Support class for checking operational status.
     * 
     */
    private static final class RESTClientOperationStatusCheck implements RESTClientRequest, RESTClientResponse
    {
        /**
         * Operation whose status URL is probed. The invoke URL plays no part in the check.
         */
        private final Operation operation;
        
        /**
         * Starts false, so the check reports failure unless parseResponse runs and sees a success
         * code.
         */
        private boolean success = false;
        
        private RESTClientOperationStatusCheck(Operation operation)
        {
            this.operation = operation;
        }
        
        public boolean isSuccess()
        {
            return success;
        }
        
        @Override
        public void createRequest(HttpClientRequestBuilder builder)
            throws RESTClientException
        {
            try
            {
                // A plain GET to the status URL, with JSON content type and gzip accepted. Any
                // builder IOException is rethrown as a RESTClientException.
                builder.withMethod(HttpMethod.GET);
                builder.withContentType(HttpContentType.JSON);
                builder.withHeader("Accept-Encoding", "gzip");
                builder.withLocation(operation.getStatusUrl());
            }
            catch (IOException ex)
            {
                throw new RESTClientException("IO exception while building status test request", ex);
            }
        }

        @Override
        public void parseResponse(HttpResponse response)
            throws RESTClientException
        {
            try
            {
                // Success depends only on the response code, and the body is never read. An
                // IOException while reading the code is wrapped and rethrown, so the flag stays
                // false.
                success = HttpRESTClient.isSuccessCode(response.getResponseCode());
            }
            catch (IOException ex)
            {
                throw new RESTClientException("IO exception while parsing status test response", ex);
            }
        }        
    }
}
