/*
 * Serves a deployment's activation history as a read-only REST collection whose members are
 * DeploymentLogV12_2_6 entries. Both lookup paths follow the same order: build an Audit, attach it
 * to the request with the caller's permission context, have the deployment service populate the
 * held deployment's history, and then read that list. A single lookup accepts an activation id or
 * "latest", while the full listing wraps every entry. Permission failures mark the audit failed
 * before being turned into REST exceptions, while other failures are converted without touching
 * the audit.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A read-only collection of Deployment change logs
 */
public class DeploymentLogsV12_2_6 extends CollectionResource {

    protected final static String LOGS = "logs";
    private static final String RESOURCE_DESCRIPTION = "Get the deployment logs for a policy model deployment. A log entry contains information about when a policy model was activated or deactivated, who performed the operation, and the date and time that it occurred.";
    /**
     * Members are described by DeploymentLogV12_2_6.DESCRIPTOR, and GET is the only method the
     * collection accepts.
     */
    protected static final CollectionResourceDescriptor DESCRIPTOR =
        new CollectionResourceDescriptor(LOGS, "deployment-logs", RESOURCE_DESCRIPTION,
            DeploymentLogV12_2_6.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET));

    /**
     * The same deployment object is reused across requests, and its history is populated again by
     * each lookup before being read.
     */
    private final Deployment deployment;

    public DeploymentLogsV12_2_6(final String resourceName, final Resource parent, final Deployment deployment) {
        super(resourceName, parent);
        this.deployment = deployment;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        // The audit starts with generic messages, which are replaced with version-specific ones
        // only once a matching entry is found.
        Audit audit = new Audit(
            String.format("Read deployment activation log of a version of deployment '%s'", deployment.getName()),
            String.format("Cannot read deployment activation log of a version of deployment '%s'",
                deployment.getName()),
            AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
        request.setAudit(audit);
        // Setting the authentication before any service call lets a permission failure be recorded
        // against the caller.
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
        try {
            // The history has to be loaded into the deployment before it is read below.
            service.populateDeploymentActivationHistory(deployment);
            DeploymentLogV12_2_6 deploymentLogResource = null;
            // These -1 values are read only after a match is found, so they never reach the audit
            // messages.
            int deploymentVersion = -1;
            int id = -1;
            // "latest" is the first entry of the history; an empty history matches no entry
            // and returns null.
            if (identifier.equals("latest") && !deployment.getActivationHistory().isEmpty()) {
                // For example, with a history of ids [7, 5], "latest" resolves to id 7 and reports
                // that entry's version.
                DeploymentActivation v = deployment.getActivationHistory().get(0);
                // The instance name stays "latest", while the canonical name is the entry's
                // numeric id.
                deploymentLogResource =
                    new DeploymentLogV12_2_6(identifier, Integer.toString(v.getId()), this, v);
                deploymentVersion = v.getDeploymentVersion();
                id = v.getDeploymentVersionId();
            } else {
                // There is no break, so if several entries share the id, the last one wins.
                for (DeploymentActivation v : deployment.getActivationHistory()) {
                    if (identifier.equals(Integer.toString(v.getId()))) {
                        // This constructor takes no canonical name, unlike the "latest" case
                        // above.
                        deploymentLogResource = new DeploymentLogV12_2_6(identifier, this, v);
                        deploymentVersion = v.getDeploymentVersion();
                        id = v.getDeploymentVersionId();
                    }
                }
            }

            // An unknown identifier returns null and leaves the audit without a success mark.
            if (deploymentLogResource != null) {
                // The trailing space in the success message is part of the string passed to the
                // audit.
                audit.overrideMessages(
                    String.format("Read deployment activation log of version %d of deployment '%s' ",
                        deploymentVersion, deployment.getName()),
                    String.format("Cannot read deployment activation log of version %d of deployment '%s'",
                        deploymentVersion, deployment.getName()));
                // Success is recorded against the deployment version id, not the activation id.
                audit.setSuccess(id);
            }

            return deploymentLogResource;
        } catch (HubPermissionException e) {
            audit.setFail(e);
            // The caller receives the REST exception built by the request from the permission
            // error.
            throw request.getRESTException(e);
        } catch (HubStorageException e) {
            // A storage failure is converted without calling setFail, so the audit gets neither a
            // success nor a fail mark.
            throw request.getRESTException(e);
        }
    }

    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        Audit audit = new Audit(
            String.format("Read all deployment activation logs of deployment '%s'", deployment.getName()),
            String.format("Cannot read all deployment activation logs of deployment '%s'", deployment.getName()),
            AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
        request.setAudit(audit);
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
        try {
            service.populateDeploymentActivationHistory(deployment);
            // An empty history returns an empty list and still records success.
            final ArrayList<Resource> instances = new ArrayList<Resource>();
            for (DeploymentActivation v : deployment.getActivationHistory()) {
                // Each entry is named by its activation id, the same identifier
                // getSubResourceInstance matches on.
                instances.add(new DeploymentLogV12_2_6(Integer.toString(v.getId()), this, v));
            }

            // Unlike a single lookup, success here carries no id.
            audit.setSuccess();
            return instances;
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException(ex);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // The collection itself exposes no properties, so every property reads as null.
        return null;
    }
    
    @Override
    protected boolean hideProperty(Property property) {
        // Nothing is hidden here, since the collection has no properties of its own to filter.
        return false;
    }
    
}
