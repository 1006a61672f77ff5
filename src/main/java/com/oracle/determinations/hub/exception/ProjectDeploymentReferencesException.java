/*
 * Runtime exception whose getDeployments returns the very list reference given to the constructor,
 * not a copy, so later changes to that list show through and a null list stays null.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.Deployment;

import java.util.List;

/**
 * Carries the Deployments that reference a Project.
 */

public class ProjectDeploymentReferencesException extends HubRuntimeException {
    private static final long serialVersionUID = 1L;
    private final List<Deployment> deployments;

    public ProjectDeploymentReferencesException(String message, List<Deployment> deployments) {
        super(message);
        this.deployments = deployments;
    }

    public List<Deployment> getDeployments() {
        return this.deployments;
    }

}
