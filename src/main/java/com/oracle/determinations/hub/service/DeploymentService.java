package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for deployments, their numbered versions, activation on channels and channel rules per
 * collection. Most methods take a PermissionContext. The populate methods,
 * validateMaxActiveDeployments and allowChannelOverrides(HubCollection) do not.
 */
public interface DeploymentService {

    /**
     * Maximum lengths in characters for the version string, the project name and the description
     * of a deployment version.
     */
    public static final int MAX_CHARACTERS_OPA_VERSION = 15;
    public static final int MAX_CHARACTERS_PROJECTNAME = 127;
    public static final int MAX_CHARACTERS_DESCRIPTION = 255;
    /**
     * Characters not allowed in a deployment name. After Java unescaping the string holds 12
     * characters: backslash, slash, colon, asterisk, question mark, double quote, less-than,
     * greater-than, pipe, semicolon, percent and plus.
     */
    public static final String INVALID_DEPLOYMENT_NAME_CHARS = "\\/:*?\"<>|;%+";

    public DeploymentVersion createDeploymentVersion(String deploymentName, String versionName,
        String versionDetails, String serverVersion, Collection<String> collectionNames,
        ByteBuffer snapshot, String projectName, DataService dataService,
        PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

    /**
     * Adds or updates an activation record for specified deployment and with the specified channels.
     * Also updates the deployment version records for each channel accordingly
     */
    public void activateDeployment(String deploymentName, int versionNumber, Set<DeploymentChannel> channels,
        PermissionContext ctx) throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException;

    /**
     * Deactivates deployment versions on all channels
     */
    public void deactivateDeployment(int deploymentId, PermissionContext ctx) throws HubRuntimeException,
        HubPermissionException;

    /**
     * Removes channels from an active deployment version
     * Leaves only enabledChannels enabled on given deployment and version.
     */
    public void deactivateDeployment(int deploymentId, int versionNumber, String enabledChannels, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves a specific deployment version
     */
    public DeploymentVersion getDeploymentVersion(int deploymentId, int versionNumber, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves the currently activated deployment version
     */
    public DeploymentVersion getActivatedDeploymentVersion(String deploymentName, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves a map from deployment names to activated version numbers
     * @param deployments
     *            If null, retrieves the activated versions of all active deployments, this is an expensive call.
     *            If empty set, returns empty map.
     *            If populated, returns activated versions for those deployments.
     */
    Map<String, Integer> getActivatedDeploymentVersions(Collection<Deployment> deployments, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Retrieves the snapshot bytes for a deployment
     */
    public ByteBuffer getDeploymentSnapshot(DeploymentVersion version, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Rulebase of whichever version is currently activated. getRulebase takes an explicit version
     * number instead.
     */
    public RulebaseData getActivatedRulebase(String deploymentName, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    public RulebaseData getRulebase(String deploymentName, int versionNumber, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * All deployments versus only mobile ones. Both return summaries; getDeploymentWithVersions is
     * the call that loads versions.
     */
    public List<Deployment> getAllDeploymentSummaries(PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;
    
    public List<Deployment> getMobileDeploymentSummaries(PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;
    
    /**
     * Lookup by name or by id. Unlike findDeploymentSummary, these are not documented to return
     * null when the deployment is absent.
     */
    public Deployment getDeploymentSummary(String deploymentName, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;
    
    public Deployment getDeploymentSummary(int deploymentId, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;
    
    /**
     * Retrieves the deployment summary, or null if it is not found. Avoids exceptions arising from queries intended to
     * dynamically test for the presence of the deployment.
     */
    public Deployment findDeploymentSummary(String deploymentName, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Takes no PermissionContext and returns nothing: it fills in the activation history of the
     * given deployment, so any access check belongs to the caller.
     */
    public void populateDeploymentActivationHistory(Deployment deployment)
        throws HubStorageException;

    /**
     * Same pattern for the version list. getDeploymentWithVersions is the form that takes a
     * PermissionContext.
     */
    public void populateDeploymentVersions(Deployment deployment)
        throws HubRuntimeException;

    public Deployment getDeploymentWithVersions(String deploymentName, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    public Deployment getDeploymentWithVersions(int deploymentId, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;
    
    public void setDeploymentCompatibilityMode(String deploymentName, CompatibilityType compatibilityType, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    /**
     * Takes both the name and the id of the same deployment.
     */
    public void deleteDeployment(String deploymentName, int deploymentId, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

    public void deleteDeploymentVersion(int deploymentId, int versionNumber, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;

    /**
     * Throws MaximumActivactionsExceededException based on numberToActivate. activateDeployment
     * declares the same exception.
     */
    public void validateMaxActiveDeployments(int numberToActivate)
            throws HubStorageException, MaximumActivactionsExceededException;

    public void setCollectionsForDeployment(int deploymentId, Set<String> collectionNames, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;
    
    /**
     * integrationConnectionId is boxed, so null can be passed.
     */
    public void changeDeploymentIntegrationConnection(int deploymentId, Integer integrationConnectionId, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;
    
    /**
     * enforced decides whether deployments in the collection may override these channels; see
     * allowChannelOverrides.
     */
    public void setDeploymentChannelsForCollection(String collectionName, EnumSet<DeploymentChannel> channels, boolean enforced, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;

    public EnumSet<DeploymentChannel> getDeploymentChannelsForCollection(String collectionName, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;

    /**
     * Returns the enforced channels, queried separately from the channels returned by
     * getDeploymentChannelsForCollection.
     */
    public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String collectionName, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException;
    
    /**
     * Returns true if channels are not enforced for all given collections.
     */
    public boolean allowChannelOverrides(String collectionName, PermissionContext ctx) 
            throws HubRuntimeException, HubPermissionException;

    /**
     * Non secured method for channel overriding checks.
     */
    public boolean allowChannelOverrides(HubCollection collection) throws HubRuntimeException, HubPermissionException;


}
