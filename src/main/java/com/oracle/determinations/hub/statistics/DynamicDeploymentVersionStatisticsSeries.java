/*
 * Picks one version of a deployment at construction: the activated version for ACTIVE, or the
 * highest numbered version found for LATEST.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;

/**
 * The series of whichever version of a deployment is active (or latest) when the chart is drawn.
 */
public class DynamicDeploymentVersionStatisticsSeries extends DeploymentVersionStatisticsSeries
{
    public static enum State
    {
        ACTIVE,
        LATEST
    }

    private final State state;

    DynamicDeploymentVersionStatisticsSeries(Deployment deployment, State state, DeploymentFinder finder) throws HubStorageException
    {
        // resolve is static because it must run before the super call returns and before state is
        // set.
        super(deployment, resolve(deployment, state, finder));
        this.state = state;
    }

    private static DeploymentVersion resolve(Deployment deployment, State state, DeploymentFinder finder) throws HubStorageException
    {
        if (state == State.ACTIVE)
            return finder.getActivatedDeploymentVersion(deployment);
        DeploymentVersion latest = null;
        // Counts up from 1 and stops at the first missing number, so versions 1 to 3 give version
        // 3 after four lookups, and a missing version 1 gives null.
        for (int n = 1; ; n++)
        {
            DeploymentVersion v = finder.getDeploymentVersionByVersionNo(deployment, n);
            if (v == null)
                return latest;
            latest = v;
        }
    }

    public State getState()
    {
        return state;
    }
}
