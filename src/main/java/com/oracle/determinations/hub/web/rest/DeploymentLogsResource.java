/*
 * Exposes a deployment's activation history as a REST collection that supports only GET, with
 * DeploymentLogResource instances as its items. Looking up one entry and listing all entries each
 * place an audit record on the request and attach the caller's permission context. The audit is
 * then marked successful or failed according to the outcome. An entry is addressed by its
 * activation id, or by "latest", which resolves to the first element of the history. The
 * descriptor for each API version wraps the item descriptor for that same version.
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
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;

import java.util.ArrayList;
import java.util.EnumSet;

public class DeploymentLogsResource extends CollectionResource {

    protected static final String LOGS = "logs";

    private static final String RESOURCE_DESCRIPTION = "Get the deployment logs for a policy model deployment. A log entry contains information about when a policy model " +
            "was activated or deactivated, who performed the operation, and the date and time that it occurred.";

    /**
     * The deployment whose activation history is read; apiVersion is passed on to every item so
     * that item properties match the collection's version.
     */
    private final Deployment deployment;
    private final APIVersion apiVersion;

    public DeploymentLogsResource(String resourceName, Resource parent, Deployment deployment, APIVersion apiVersion) {
        super(resourceName, parent);
        this.deployment = deployment;
        this.apiVersion = apiVersion;
    }

    public static final CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE =
            new CachedFactory<APIVersion, CollectionResourceDescriptor>() {
                @Override
                public CollectionResourceDescriptor create(APIVersion apiVersion) {
                    // The item descriptor is taken for the same API version, so the collection and
                    // its items agree on the services values.
                    return new CollectionResourceDescriptor(LOGS, "deployment-logs", RESOURCE_DESCRIPTION,
                            DeploymentLogResource.DESCRIPTOR_CACHE.get(apiVersion),
                            EnumSet.of(RESTRequest.Method.GET));
                }
            };

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    public Resource getSubResourceInstance(String identifier, RESTRequest request) {

        // Generic messages are used because the version is not yet known; they are overridden
        // below once a matching activation is found.
        Audit audit = new Audit(String.format("Read deployment activation log of a version of deployment '%s'", deployment.getName()),
                String.format("Cannot read deployment activation log of a version of deployment '%s'", deployment.getName()),
                AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
        request.setAudit(audit);

        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            DeploymentLogResource deploymentLogResource = null;
            int deploymentVersion = -1;
            int id = -1;
            // "latest" takes element 0 of the history; an empty history returns null before any
            // audit outcome is recorded.
            if (identifier.equals("latest")) {
                if (deployment.getActivationHistory().isEmpty())
                    return null;
                DeploymentActivation v = deployment.getActivationHistory().get(0);
                // The instance name stays "latest" while the canonical name is the activation id,
                // for example "latest" with canonical "42".
                deploymentLogResource = new DeploymentLogResource(identifier, Integer.toString(v.getId()), this, v, apiVersion);
                deploymentVersion = v.getDeploymentVersion();
                id = v.getDeploymentVersionId();
            } else {
                // The loop does not break, so if two activations shared an id the later one in the
                // history would win.
                for (DeploymentActivation v : deployment.getActivationHistory()) {
                    // Ids are compared as strings, so a non-numeric identifier simply matches
                    // nothing instead of failing to parse.
                    if (identifier.equals(Integer.toString(v.getId()))) {
                        deploymentLogResource = new DeploymentLogResource(identifier, this, v, apiVersion);
                        deploymentVersion = v.getDeploymentVersion();
                        id = v.getDeploymentVersionId();
                    }
                }
            }

            // When nothing matched, null is returned and the audit is left without a success or
            // failure mark.
            if (deploymentLogResource != null) {
                audit.overrideMessages(String.format("Read deployment activation log of version %d of deployment '%s' ", deploymentVersion, deployment.getName()),
                        String.format("Cannot read deployment activation log of version %d of deployment '%s'", deploymentVersion, deployment.getName()));
                // Success is recorded against the deployment version id, not against the
                // activation id used in the URL.
                audit.setSuccess(id);
            }
            return deploymentLogResource;
        } catch (HubPermissionException e) {
            audit.setFail(e);
            throw request.getRESTException(e);
        } catch (HubStorageException e) {
            throw request.getRESTException(e);
        }
    }

    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {

        Audit audit = new Audit(String.format("Read all deployment activation logs of deployment '%s'", deployment.getName()),
                String.format("Cannot read all deployment activation logs of deployment '%s'", deployment.getName()),
                AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
        request.setAudit(audit);

        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);
        try {
            ArrayList<Resource> instances = new ArrayList<Resource>();

            // One item per history entry, named by its activation id and kept in history order.
            for (DeploymentActivation v : deployment.getActivationHistory())
                instances.add(new DeploymentLogResource(Integer.toString(v.getId()), this, v, apiVersion));

            audit.setSuccess();
            return instances;
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException(ex);
        } catch (Exception e) {
            throw request.getRESTException(e);
        }
    }

    /**
     * The collection exposes no properties of its own.
     */
    protected Object getPropertyValue(Property p, RESTRequest request) {
        // No properties to return on a collection resource.
        return null;
    }

    protected boolean hideProperty(Property property) {
        return false;
    }
}
