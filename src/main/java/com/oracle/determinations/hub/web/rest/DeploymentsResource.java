/*
 * Serves the top-level deployments collection: it lists the deployments a caller may view,
 * resolves one by name, creates deployments from a POST body, and can add chart data for an
 * overview page. Work goes through ServiceLocator services and through a DeploymentsAPI that this
 * resource owns and hands to each DeploymentResource child. Optional per-deployment flags (trend
 * statistics, obsolete API use, active unregistered operations) are fetched once as a map or set
 * and then tested for each deployment, not queried one item at a time. The list, lookup and create
 * handlers install an audit on the request before doing any work and mark success only at the end.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for managing the list of deployments.
 * @see com.oracle.determinations.hub.web.rest.DeploymentResource
 */
public class DeploymentsResource extends CollectionResource {

    private static final Logger LOG = LogManager.getLogger(DeploymentsResource.class);

    /**
     * The default response codes, with 409 added for POST.
     */
    static final Map<RESTRequest.Method, Map<String, String>> RESPONSES = ResponseUtils.defaultResourceResponseMethods()
        .addResponseCodes(RESTRequest.Method.POST, 409)
        .build();


    private static final String RESOURCE_DESCRIPTION =
        "Manage Intelligent Advisor Hub deployments, including upload, download, activation, and status."
        + "<p>See the Deployments section of the Project Administrator's Guide for more information about "
        + "deployments.</p>";
    /**
     * Lazily builds and caches one descriptor per APIVersion, nesting the single-deployment
     * descriptor for the same version; GET and POST are allowed.
     */
    public static final CachedFactory<APIVersion, CollectionResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, CollectionResourceDescriptor>() {
        @Override
        public CollectionResourceDescriptor create(APIVersion apiVersion) {
            return new CollectionResourceDescriptor(
                "deployments", "deployments",
                RESOURCE_DESCRIPTION, Collections.emptyMap(), Collections.emptyMap(),
                DeploymentResource.DESCRIPTOR_CACHE.get(apiVersion),
                EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST),
                RESPONSES
            );

        }
    };

    /**
     * Built in the constructor for this resource's API version and passed to every child
     * DeploymentResource.
     */
    private final DeploymentsAPI deployAPI;
    private final APIVersion apiVersion;


    /**
     * Constructor.
     * @param resourceName      the resource name
     * @param parent            the parent Resource
     */
    DeploymentsResource(String resourceName, Resource parent, APIVersion apiVersion) {
        super(resourceName, parent);
        deployAPI = new DeploymentsAPI(apiVersion);
        this.apiVersion = apiVersion;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR_CACHE.get(apiVersion);
    }

    @Override
    protected boolean hideProperty( Property p) {
        return false;
    }

 

    /**
     * assertPermission requires VIEW_DEPLOYMENT_DETAIL overall before anything is loaded; each
     * deployment is then checked again against that same permission for its own target and skipped
     * if deleted.
     */
    @Override
    public ArrayList<Resource> getAllCollectionInstances(RESTRequest request) {
        Audit audit = new Audit(
            "Read all deployments", "Cannot read all deployments",
            AuditObjectType.DEPLOYMENT, AuditOperation.READ
        );
        request.setAudit(audit);

        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        audit.setAuthentication(ctx);

        try {
            DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
            PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
            StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
            OperationService operationService = ServiceLocator.getInstance().getOperationService();
            permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL);

            // Build a lookup map of stats for each deployment.  The map may be empty, but it will never be null.
            Map<Integer, StatisticsAggregate> stats = new HashMap<>();
            // Trend data is loaded only when it is both requested and permitted; a deployment with
            // no entry gets null, for example when the series ids are 3 and 8, deployment 5
            // receives null.
            if (DeploymentResource.isTrendStatsRequested(request, apiVersion) && ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS)) {
                try {
                    for (StatisticsAggregate entry : statisticsService.getDeploymentInteractionUsageTrend(ctx)) {
                        stats.put(entry.getSeriesId(), entry);
                    }
                } catch (HubPermissionException ex) {
                    throw request.getRESTException( ex);
                }
            }

            // Empty when not requested, so contains is false for every deployment.
            Set<Integer> obsoleteDeploymentIds = Collections.emptySet();
            if (DeploymentResource.isObsoleteAPICheckRequested(request, apiVersion)) {
                obsoleteDeploymentIds = statisticsService.getAllDeploymentsUsingObsolete();
            }

            // Same default: without the request flag no deployment is reported as having
            // unregistered operations.
            Set<Integer> unregisteredOperationDeploymentIds = Collections.emptySet();
            if (DeploymentResource.isOperationCheckRequested(request, apiVersion)) {
                unregisteredOperationDeploymentIds = operationService.findDeploymentsWithActiveUnregisteredOperations();
            }

            ArrayList<Resource> instances = new ArrayList<>();
            for (Deployment d : deploymentService.getAllDeploymentSummaries(ctx)) {
                if (!d.isDeleted() && permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, d)) {
                    instances.add(
                        new DeploymentResource(
                            d.getName(), this, deployAPI, d,
                            stats.get(d.getIdentity()), obsoleteDeploymentIds.contains(d.getIdentity()), unregisteredOperationDeploymentIds.contains(d.getIdentity()),
                            apiVersion, ctx
                        )
                    );
                }
            }
            // Mobile clients also get a "list-policy-models" action logged.
            if (request.isMobileClient()) {
                request.getAcsLogger().logAction(request.getHttpRequest(), "list-policy-models");
            }

            audit.setSuccess();
            return instances;
        } catch (HubPermissionException ex) {
            // Only permission failures mark the audit as failed; other exceptions are converted
            // without marking it.
            audit.setFail(ex);
            throw request.getRESTException( ex);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    /**
     * Parses a map from name to DeploymentData, checked against all legal collection names, and
     * creates each entry in the map's iteration order; enforcedChannelCache is shared by every
     * creation in this request.
     */
    @Override
    protected void dispatchPost(RESTRequest request) {
        Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit(
            "", "Cannot create deployments", AuditObjectType.DEPLOYMENT, AuditOperation.CREATE
        ));
        try {
            final PermissionContext ctx =  OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            // get list of legal collection names
            Set<String> collectionSet = DeploymentsAPI.getAllCollectionNames();

            // parse the deployment request entity
            Map<String, DeploymentData> deployments = deployAPI.createDeploymentsFromRequest( collectionSet, request);

            // Add cache of enforced channels for the policy model.
            Map<String, EnumSet<DeploymentChannel>> enforcedChannelCache = new HashMap<>();
            // An exception from any createDeployment stops the loop, so later entries are not
            // attempted and the catch blocks below report the error.
            for (Map.Entry<String, DeploymentData> entry: deployments.entrySet()) {
                deployAPI.createDeployment(entry.getKey(), entry.getValue(), request, enforcedChannelCache, audits);
            }

            // DB and audit operations have succeeded, return appropriate response
            request.setResponseCode(RESTRequest.ResponseCode.CREATED);
            // audit the GET of the newly created deployments
            // if a GET request fails, the audits for POST attempt will be recorded

            audits.add(new Audit(
                "",
                "Cannot read created deployments",
                AuditObjectType.DEPLOYMENT, AuditOperation.READ
            ));
            try {
                // The created names serve as the ids for the follow-up GET, for example creating
                // "a" and "b" reads back exactly those two.
                dispatchGetOnRange(deployments.keySet().toArray(new String[deployments.size()]), request);
            } finally {
                // Restored in finally because the nested GET can install its own audit on the
                // request, which would otherwise replace the collected Audits.
                request.setAudit(audits);
            }

        } catch(HubPermissionException e){
            audits.current().setFail(e);
            LOG.error("Error creating deployments", e);
            throw request.getRESTException( e);
        } catch (Exception e) {
            LOG.error("Error creating deployments", e);
            throw request.getRESTException(e);
        }
    }


    /**
     * Resolves a single deployment by name through deployAPI; trend statistics are always null
     * here, unlike the listing, while the obsolete and operation flags come from the full sets
     * tested against this deployment's identity.
     */
    @Override
    public Resource getSubResourceInstance(String identifier, RESTRequest request) {
        Audit audit = new Audit(
            String.format("Read deployment '%s'", identifier), String.format("Cannot read deployment '%s'", identifier),
            AuditObjectType.DEPLOYMENT, AuditOperation.READ
        );
        request.setAudit(audit);
        try {
            StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
            OperationService operationService = ServiceLocator.getInstance().getOperationService();

            final PermissionContext ctx =  OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            Set<Integer> obsoleteDeploymentIds = Collections.emptySet();
            if (DeploymentResource.isObsoleteAPICheckRequested(request, apiVersion)) {
                obsoleteDeploymentIds = statisticsService.getAllDeploymentsUsingObsolete();
            }

            Set<Integer> unregisteredOperationDeploymentIds = Collections.emptySet();
            if (DeploymentResource.isOperationCheckRequested(request, apiVersion)) {
                unregisteredOperationDeploymentIds = operationService.findDeploymentsWithActiveUnregisteredOperations();
            }

            Deployment d = deployAPI.getDeployment(identifier, request);
            DeploymentResource subresource =  new DeploymentResource(
                identifier, this, deployAPI, d, null,
                obsoleteDeploymentIds.contains(d.getIdentity()), unregisteredOperationDeploymentIds.contains(d.getIdentity()),
                apiVersion, ctx
            );
            audit.setSuccess(d.getIdentity());
            return subresource;
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException( ex);
        } catch (ProjectNotFoundException ex) {
            // A missing deployment becomes a bare 404 without failing the audit.
            throw new RESTNotFoundException();
       } catch (Exception ex) {
            throw request.getRESTException( ex);
        }
    }

    /**
     * No properties of its own: every property value is null, and hideProperty hides none.
     */
    @Override
    protected Object getPropertyValue(Property p, RESTRequest request) {
        return null;
    }

    /**
     * Charts and activation counts are added only when the request has "deploymentCharts", the API
     * version meets the threshold, and the caller holds VIEW_DEPLOYMENT_STATISTICS; otherwise only
     * the base properties are written and nothing is thrown.
     */
    @Override
    protected void writeAdditionalProperties(JSONWriter w, RESTRequest request) {
        super.writeAdditionalProperties( w, request);
        // Emit an array of charts to render Deployments overview page
        if (request.hasParameter("deploymentCharts") && apiVersion.isVersionOrHigher("12.2.17")) {
            final PermissionContext ctx =  OPAHubRESTServlet.getPermissionContext(request);
            StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
            PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
            ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();
            if (permissionService.hasPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS)) {
                try {
                    // The array is opened before the loop and closed after it; if the chart query
                    // throws, the array is left open and the exception is converted.
                    w.key("charts").array();
                    for (StatisticsChart chart: statisticsService.findDeploymentOverviewStatisticsCharts(ctx)) {
                        w.value(chart.toJsonObject());
                    }
                    w.endArray();
                    // Include the maximum number of activations, if one is configured
                    int maxActivations = configPropertyService._getMaximumActionDeployments();
                    // Only a positive limit is written, so zero or a negative value leaves out the
                    // "maxActivations" key.
                    if(maxActivations > 0) {
                        w.key("maxActivations").value(maxActivations);
                    }
                    // The activation count is written whenever this block runs, whether or not a
                    // maximum was written.
                    w.key("activations").value(ServiceLocator.getInstance()._getDeploymentDAO().getNumberOfActivations());
                } catch (HubPermissionException ex) {
                    throw request.getRESTException( ex);
                }

            }
        }

    }

}
