package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resource for accessing the versions of a deployment.
 */
public class DeploymentVersionsV12_2_6 extends CollectionResource {
    private static final Logger LOG = LogManager.getLogger(DeploymentVersionsV12_2_6.class);

    private static final String RESOURCE_DESCRIPTION =
        "Version information for a versioned deployment in the Intelligent Advisor Hub. A deployment consists of " +
        "one or more policy model versions.";
    /**
     * The 12.2.6 form: the items are DeploymentVersionV12_2_6 resources. GET and POST both add 404
     * to the default response codes.
     */
    static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(
        "versions", "deployment-versions",
        RESOURCE_DESCRIPTION, Collections.emptyMap(), Collections.emptyMap(),
        DeploymentVersionV12_2_6.DESCRIPTOR,
        EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST),
        ResponseUtils.defaultResourceResponseMethods().addResponseCodes(RESTRequest.Method.GET, 404).addResponseCodes(RESTRequest.Method.POST, 404).build()
    );

    /**
     * This field is not final because dispatchPost replaces it with the deployment returned by
     * createVersion. Later calls on this instance then see the new versions.
     */
    private Deployment deployment;
    private final DeploymentsAPI deployAPI;

    /**
     * Constructor.
     *
     * @param collectionName The name of the collection.
     * @param parent         The parent Resource.
     * @param d              The deployment to which the versions belong.
     */
    DeploymentVersionsV12_2_6(String collectionName, Resource parent, Deployment d, DeploymentsAPI deployAPI) {
        super(collectionName, parent);
        this.deployment = d;
        this.deployAPI = deployAPI;
    }

    /**
     * Lists the versions that are not deleted, each named by its version number.
     */
    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        final String deploymentName = deployment.getName();
        Audit audit = new Audit(
            String.format("Read all deployment versions of deployment '%s'", deploymentName),
            String.format("Cannot read all deployment versions of deployment '%s'", deploymentName),
            AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ
        );
        request.setAudit(audit);

        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        final List<DeploymentVersion> versions = deployment.getVersions();
        final ArrayList<Resource> versionInstances = new ArrayList<>();
        for (DeploymentVersion v : versions) {
            if (!v.isDeleted()) {
                versionInstances.add(new DeploymentVersionV12_2_6(Integer.toString(v.getDeploymentVersion()), this, deployment, v, deployAPI));
            }
        }

        audit.setSuccess();
        return versionInstances;
    }

    /**
     * Resolves "active", "latest" or a version number to a single version. Text that is not a
     * number gives 404. A deleted version gives 410. A number with no matching version returns
     * null, and the audit is never marked successful.
     */
    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        final String deploymentName = deployment.getName();
        Audit audit = new Audit(
            String.format("Read a version of deployment '%s'", deploymentName),
            String.format("Cannot read a version of deployment '%s'", deploymentName),
            AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ
        );
        request.setAudit(audit);

        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        DeploymentVersion targetVersion = null;
        // versions are referred to by the 'active' or 'latest' keyword, or by their version number
        switch(identifier) {
            case "active":
                audit.overrideMessages(
                    String.format("Read active version of deployment '%s'", deploymentName),
                    String.format("Cannot read active version of deployment '%s'", deploymentName)
                );
                // This check comes before the lookup because an inactive deployment has no
                // activated version id to resolve.
                if (!this.deployment.isActivated()) {
                    throw new RESTNotFoundException("There are no active deployment versions of '" + this.deployment.getName() + "'.");
                }
                targetVersion = this.deployment.getVersionById(this.deployment.getActivatedVersionId());
                break;
            case "latest":
                audit.overrideMessages(
                    String.format("Read latest version of deployment '%s'", deploymentName),
                    String.format("Cannot read latest version of deployment '%s'", deploymentName)
                );
                targetVersion = this.deployment.getLatestVersion();
                break;
            default:
                try {
                    int id = Integer.parseInt(identifier);
                    audit.overrideMessages(
                        String.format("Read version %d of deployment '%s'", id, deploymentName),
                        String.format("Cannot read version %d of deployment '%s'", id, deploymentName)
                    );
                    // The scan includes deleted versions on purpose, so a deleted number reaches
                    // the 410 branch instead of returning null. The first match wins.
                    for (DeploymentVersion version : this.deployment.getVersions()) {
                        if (version.getDeploymentVersion() == id) {
                            targetVersion = version;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new RESTNotFoundException("Deployment version must be specified as a number, or with the keyword 'active' or 'latest'.");
                }
        }

        if (targetVersion == null) {
            return null;
        } else if (targetVersion.isDeleted()) {
            throw new RESTGoneException("The '" + identifier + "' version of '" + this.deployment.getName() + "' has been deleted.");
        } else {
            // Rewrites the audit with the resolved number, so a request for "latest" that resolves
            // to version 3 is audited as "Read version 3".
            audit.overrideMessages(
                String.format("Read version %d of deployment '%s'", targetVersion.getDeploymentVersion(), deploymentName),
                String.format("Cannot read version %d of deployment '%s'", targetVersion.getDeploymentVersion(), deploymentName)
            );
            // The resource is named by the identifier as requested, so "active" stays "active".
            DeploymentVersionV12_2_6 versionResource = new DeploymentVersionV12_2_6(
                identifier, this, this.deployment, targetVersion, deployAPI
            );
            audit.setSuccess(targetVersion.getId());
            return versionResource;
        }
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        return null;
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    /**
     * Creates versions from the request, then answers with a GET of the new versions. All steps
     * share one Audits list. The CREATE entry is added first, and createVersion may append more
     * entries.
     */
    @Override
    protected void dispatchPost(RESTRequest request) {
        final String deploymentName = deployment.getName();
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit(
            "",
            String.format("Cannot create versions of deployment '%s'", deploymentName),
            AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.CREATE
        ));
        try {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            Set<String> collectionSet = deployment.getCollectionNames();

            List<DeploymentVersionData> newVersions = deployAPI.createDeploymentVersionsFromRequest( collectionSet, request, ctx);
            this.deployment = deployAPI.createVersion(this.deployment, newVersions, request, audits);

            // audit the GET of the newly created versions
            audits.add(new Audit(
                "",
                String.format("Cannot read created versions of deployment '%s'", deploymentName),
                AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ
            ));
            // A version whose versionNo is null yields a null entry in the array.
            String[] ids = new String[newVersions.size()];
            for (int i = 0; i < newVersions.size(); i++) {
                ids[i] = newVersions.get(i).versionNo != null ? Integer.toString(newVersions.get(i).versionNo) : null;
            }
            // The response code is set to CREATED before the GET is dispatched, so the GET writes
            // its body under 201.
            request.setResponseCode(RESTRequest.ResponseCode.CREATED);
            try {
                dispatchGetOnRange(ids, request);
            } finally {
                // Puts the Audits list back on the request in case the GET replaced it with its
                // own audit. This way every recorded entry stays attached.
                request.setAudit(audits);
            }

        } catch(HubPermissionException ex){
            // current() is the most recently added audit, so the failure is recorded against
            // whichever step was running.
            audits.current().setFail(ex);
            LOG.error("Error creating deployments", ex);
            throw request.getRESTException( ex);
        }
        catch (ProjectNotFoundException ex) {
            // Missing projects become 404 without being logged or marking the audit failed.
            throw new RESTNotFoundException();

        } catch (Exception e) {
            LOG.error("Error creating deployments", e);
            throw request.getRESTException(e);
        }
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }
}
