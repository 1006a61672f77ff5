/*
 * Wraps one deployment as a chart series and builds it from a stored JSON entry by looking up the
 * entry's name through a DeploymentFinder.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.util.json.JSONObject;

/**
 * A chart series for one deployment, stored as {"deploymentName": name}.
 */
public class DeploymentStatisticsSeries
{
    public static final String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";

    private final Deployment deployment;

    public DeploymentStatisticsSeries(Deployment deployment)
    {
        this.deployment = deployment;
    }

    public Deployment getDeployment()
    {
        return deployment;
    }

    /** Null when the entry names no deployment. */
    public static DeploymentStatisticsSeries getDeploymentStatisticsSeries(DeploymentFinder finder, JSONObject json) throws HubStorageException
    {
        // With a null default, optString returns null when the key is absent, which is how an
        // entry without a deployment is recognised.
        String name = json.optString(JSON_KEY_DEPLOYMENT_NAME, null);
        if (name == null)
            return null;
        // The finder's result is wrapped as it is, so the series holds whatever the lookup returns
        // for this name.
        return new DeploymentStatisticsSeries(finder.findDeploymentByName(name));
    }
}
