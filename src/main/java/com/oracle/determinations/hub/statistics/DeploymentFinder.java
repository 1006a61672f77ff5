/*
 * Lookups that the statistics series and ranges use to turn deployment names, ids and version
 * numbers into deployments and deployment versions.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;

import java.util.List;

/**
 * Finds the deployments a chart may show (for the caller's permissions).
 */
public interface DeploymentFinder
{
    Deployment findDeploymentByName(String deploymentName) throws HubStorageException;

    Deployment findDeploymentById(int deploymentId) throws HubStorageException;

    DeploymentVersion getActivatedDeploymentVersion(Deployment deployment) throws HubStorageException;

    /**
     * DynamicDeploymentVersionStatisticsSeries relies on a null result for a version number past
     * the last one to end its search for the latest version.
     */
    DeploymentVersion getDeploymentVersionByVersionNo(Deployment deployment, int deploymentVersion) throws HubStorageException;

    List<Integer> getDeploymentIds() throws HubStorageException;
}
