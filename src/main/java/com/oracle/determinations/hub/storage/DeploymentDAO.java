package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access contract for hub deployments meta data.
 */
public interface DeploymentDAO {

    /**
     * Returns a deployment of specified name.
     *
     * @param name a name to search for
     * @return a deployment or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public Deployment findDeployment(String name) throws HubStorageException;

    /**
     * Returns a deployment of specified id.
     *
     * @param id an ID to search for
     * @return a deployment or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public Deployment findDeployment(int id) throws HubStorageException;

    /**
     * Returns a complete list of deployments sorted by deployment name.
     *
     * @return a list of deployments
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Deployment> getDeploymentsSortedByName() throws HubStorageException;

    /**
     * Inserts a deployment row into the database.
     *
     * @param name          a deployment name
     * @param description   a deployment description
     * @return an identification of the newly inserted deployment
     * @throws HubStorageException any error preventing proper execution
     */
    public int insertDeployment(String name, String description) throws HubStorageException;

    /**
     * Updates deployment alter system before mapping type.
     *
     * @param id an ID of the deployment to be updated
     * @param type a new legacy alter system mode for this deployment
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateDeploymentLegacyMode(int id, CompatibilityType type) throws HubStorageException;

    /**
     * Deletes specified deployment and its meta data into the persistent storage.
     *
     * @param id       an ID of the deployment to be deleted
     * @param userId   a user ID responsible for the deletion
     * @param timeUsec a time of the deletion in milliseconds from the epoch
     * @throws HubStorageException any error preventing proper execution
     */
    public void deleteDeployment(int id, String userId, Date timeUsec) throws HubStorageException;

    /**
     * Updates data service info for the specified deployment.
     *
     * @param id            an ID of the deployment to be updated
     * @param userId        an updating user ID
     * @param dataServiceId a data service ID to connect with
     * @param status        a connection status flag
     * @throws HubStorageException any error preventing proper execution
     */
    public void updateDataServiceInfo(int id, String userId, Integer dataServiceId, int status) throws HubStorageException;

    /**
     * Returns activated deployments for the decision service with Id {@code dataServiceId}.
     *
     * @param dataServiceId a data service ID
     * @return active deployments list
     * @throws HubStorageException any error preventing proper execution
     */
    public List<Deployment> getActivatedDeploymentsForDataServiceId(int dataServiceId) throws HubStorageException;

    /**
     * Creates a new version of the deployment, does not commit it into the database.
     *
     * @param deploymentVersion a version to be stored
     * @param snapshotStream a snapshot to be stored along with the version
     * @return an ID of the newly created version
     * @throws HubStorageException any error preventing proper execution
     */
    public int createVersion(DeploymentVersion deploymentVersion, ByteBuffer snapshotStream) throws HubStorageException;

    /**
     * Commits the deployment version into the database.
     *
     * @param deploymentVersion a deployment version to be committed
     * @throws HubStorageException any error preventing proper execution
     */
    public void commitVersion(DeploymentVersion deploymentVersion) throws HubStorageException;

    /**
     * Returns a deployment mapping type.
     *
     * @param deploymentId ID of a deployment to be search for
     * @return a mapping type or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public String getDeploymentMappingType(int deploymentId) throws HubStorageException;

    /**
     * Returns a deployment version of the specified deployment version ID.
     *
     * @param versionId an ID of the deployment version
     * @return a deployment version instance or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public DeploymentVersion getDeploymentVersionById(int versionId) throws HubStorageException;

    /**
     * Returns the latest version of the deployment.
     *
     * @param deploymentId a deployment ID of an deployment to be searched for
     * @return the latest version of the deployment deployment version instance or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public DeploymentVersion getLatestDeploymentVersion(int deploymentId) throws HubStorageException;

    /**
     * Returns the count of versions of the deployment.
     *
     * @param deploymentId a deployment ID of an deployment to be searched for
     * @return the count of versions of the deployment
     * @throws HubStorageException any error preventing proper execution
     */
    public int getDeploymentVersionCount(int deploymentId) throws HubStorageException;

    /**
     * Returns a complete list of deployment versions for specified deployment.
     *
     * @param deploymentId an ID of the deployment
     * @return an ordered list of deployment versions
     * @throws HubStorageException any error preventing proper execution
     */
    public List<DeploymentVersion> getDeploymentVersions(int deploymentId) throws HubStorageException;

    /**
     * Returns a limited & sorted list of deployment versions for specified deployment.
     *
     * @param deploymentId an ID of the deployment
     * @return an ordered list of deployment versions.
     * @throws HubStorageException any error preventing proper execution
     */
    public List<DeploymentVersion> getDeploymentVersions(int deploymentId, int offset, int limit) throws HubStorageException;

    /**
     * Returns a deployment version of the specified deployment version number.
     *
     * @param number an ID (number) of the deployment version
     * @return a deployment version instance or <code>null</code> if not found
     * @throws HubStorageException any error preventing proper execution
     */
    public DeploymentVersion getDeploymentVersionByNumber(int deploymentId,int number) throws HubStorageException;

    /**
     * Deletes deployment version of specified ID.
     *
     * @param id       an ID of the deployment version
     * @param timeUsec a time of the deletion in microseconds from the epoch
     * @throws HubStorageException any error preventing proper execution
     */
    public void deleteDeploymentVersion(int id, Date timeUsec) throws HubStorageException;

    /**
     * Returns a deployment version snapshot of the specified deployment.
     *
     * @param deploymentId id of the deployment version
     * @return a deployment snapshot or <code>null</code> if not available
     * @throws HubStorageException any error preventing proper execution
     */
    public byte[] getDeploymentVersionSnapshotByVersionId(int deploymentId) throws HubStorageException;

    /**
     * Activates a deployment.
     *
     * @param id            an ID of the deployment to be activated
     * @param dataServiceId an ID of an active data service to activate the deployment against
     * @param userId        a user ID
     * @param channels      a set of channels to bind with this activation
     * @throws HubStorageException any error preventing proper execution
     */
    public void activateDeployment(int id, int dataServiceId, String userId, Set<DeploymentChannel> channels) throws HubStorageException;

    /**
     * Deactivates a deployment.
     *
     * @param id            an ID of the deployment to be activated
     * @param dataServiceId an ID of an active data service to activate the deployment against
     * @param userId        a user ID
     * @throws HubStorageException any error preventing proper execution
     */
    public void deactivateDeployment(int id, int dataServiceId, String userId) throws HubStorageException;

    /**
     * Marks the specified version of specified with activator's ID.
     *
     * @param version a deployment version to mark as unactivatable
     * @param activatorId an ID of the user marking the deployment version as unactivatable
     * @throws HubStorageException any error preventing proper execution
     */
    public void makeUnactivatable(DeploymentVersion version, String activatorId) throws HubStorageException;

    /**
     * Returns chronologically ordered activation history of the specified deployment.
     *
     * @param id an ID of the deployment to return the history for
     * @param offset offset for the fetch
     * @param limit maximum number of records to fetch
     * @return an ordered list of activation history entries
     * @throws HubStorageException any error preventing proper execution
     */
    public List<DeploymentActivation> getActivationHistory(int id, int offset, int limit) throws HubStorageException;

    /**
     * Returns a number of activation history entries of the deployment.
     *
     * @param id an ID of the deployment
     * @return a number of activation records
     * @throws HubStorageException any error preventing proper execution
     */
    public int getActivationHistoryCount(int id) throws HubStorageException;

    /**
     * Returns number of activated deployments activated in the database.
     *
     * @return a number of activated deployment activations
     * @throws HubStorageException any error preventing proper execution
     */
    public int getNumberOfActivations() throws HubStorageException;

    /**
     * Returns all activated compatibility deployments.
     *
     * @return a set of activated compatibility deployments
     * @throws HubStorageException any error preventing proper execution
     */
    public Set<String> getAllActivatedCompatibilityDeployments() throws HubStorageException;

    /**
     * Returns a map of all deployment versions that are active and present in collections with active interview tasks.
     * Mapped by interview task ID to its rulebase version.
     *
     * @return a map of interview task ID to interview task rulebase version
     * @throws HubStorageException any error preventing proper execution
     */
    public Map<String, Integer> getAllActivatedInterviewRulebaseVersions() throws HubStorageException;

    /**
     * Returns a mapping between activated hub deployments and their corresponding hub collections for the data
     * service id the deployment is activated at.
     *
     * @return a map of deployments to collections
     * @throws HubStorageException any error preventing proper execution
     */
    public Map<String, Set<String>> getAllActiveDeploymentCollectionsByDataServiceId(int dataSrviceId) throws HubStorageException;

    /**
     * Sets default channels for the specified collection.
     *
     * @param collectionName a collection name
     * @param defaultChannels a set of channels to be used as default for the collection
     * @param enforce should the collection enforce channels upon all assigned to them deployments
     * @throws HubStorageException any error preventing proper execution
     */
    public void setDefaultChannelsForCollection(String collectionName, EnumSet<DeploymentChannel> defaultChannels, boolean enforce) throws HubStorageException;

    /**
     * Returns <code>true</code> if overriding of default channels is allowed. If no default channels are set,
     * returns <code>true</code>.
     *
     * @param deploymentId an ID of the deployment to be activated
     * @throws HubStorageException any error preventing proper execution
     */
    public boolean canOverrideDefaultChannels(int deploymentId) throws HubStorageException;

    /**
     * Returns default channels for the collection {@code collectionName}.
     *
     * @param collectionName a name of the collection
     * @return a collection default channels or channels set to ALL
     * @throws HubStorageException any error preventing proper execution
     */
    public EnumSet<DeploymentChannel> getDefaultChannelsForCollection(String collectionName) throws HubStorageException;

    /**
     * Returns enforced channels for the collection {@code collectionName}.
     *
     * @param collectionName a name of the collection
     * @return a collection enforced channels or <code>null</code> if no default channels enforceable set for a collection
     * @throws HubStorageException any error preventing proper execution
     */
    public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String collectionName) throws HubStorageException;
}
