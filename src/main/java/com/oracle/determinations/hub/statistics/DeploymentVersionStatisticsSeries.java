package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.util.json.JSONObject;

/**
 * A chart series for one deployment version, stored as {"deploymentName": name,
 * "deploymentVersion": number}, or with "dynamic": "ACTIVE" or "LATEST" for the version that is
 * active (or latest) when the chart is drawn.
 */
public class DeploymentVersionStatisticsSeries
{
    public static final String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";
    public static final String JSON_KEY_DEPLOYMENT_VERSION = "deploymentVersion";
    public static final String JSON_KEY_DYNAMIC = "dynamic";

    private final Deployment deployment;
    private final DeploymentVersion deploymentVersion;

    public DeploymentVersionStatisticsSeries(Deployment deployment, DeploymentVersion deploymentVersion)
    {
        this.deployment = deployment;
        this.deploymentVersion = deploymentVersion;
    }

    public Deployment getDeployment()
    {
        return deployment;
    }

    public DeploymentVersion getDeploymentVersion()
    {
        return deploymentVersion;
    }

    /** The id of the deployment version, or null when there is none. */
    public Integer getDeploymentVersionId()
    {
        return deploymentVersion == null ? null : deploymentVersion.getId();
    }

    /** How the series is shown: the deployment name and version number. */
    public String getLabel()
    {
        String name = deployment == null ? "" : deployment.getName();
        return deploymentVersion == null ? name : name + " v" + deploymentVersion.getDeploymentVersion();
    }

    /** Null when the entry names no deployment, or the deployment is not found. */
    public static DeploymentVersionStatisticsSeries getDeploymentVersionStatisticsSeries(DeploymentFinder finder, JSONObject json) throws HubStorageException
    {
        String name = json.optString(JSON_KEY_DEPLOYMENT_NAME, null);
        if (name == null)
            return null;
        if (json.has(JSON_KEY_DYNAMIC))
        {
            return getDynamicDeploymentVersionStatisticsSeries(finder, name,
                DynamicDeploymentVersionStatisticsSeries.State.valueOf(json.getString(JSON_KEY_DYNAMIC).toUpperCase()));
        }
        Deployment deployment = finder.findDeploymentByName(name);
        if (deployment == null || !json.has(JSON_KEY_DEPLOYMENT_VERSION))
            return null;
        return new DeploymentVersionStatisticsSeries(deployment,
            finder.getDeploymentVersionByVersionNo(deployment, json.getInt(JSON_KEY_DEPLOYMENT_VERSION)));
    }

    public static DeploymentVersionStatisticsSeries getDynamicDeploymentVersionStatisticsSeries(DeploymentFinder finder, String deploymentName,
        DynamicDeploymentVersionStatisticsSeries.State state) throws HubStorageException
    {
        Deployment deployment = finder.findDeploymentByName(deploymentName);
        if (deployment == null)
            return null;
        return new DynamicDeploymentVersionStatisticsSeries(deployment, state, finder);
    }
}
