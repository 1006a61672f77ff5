/*
 * Answers a deployments listing request with a JSON success document whose "deployments" array
 * describes each deployment selected for the configured target. submit builds a PermissionContext
 * from the request's authentication token and hands it to doSubmit. doSubmit first loads the
 * deployment, data service and permission services into fields, which filterDeployments then
 * reads. The mobile target uses the mobile summaries plus an optional runtime-version filter, and
 * every other target sends all summaries through filterDeployments. Activated version ids and a
 * map of data services by id are loaded once before writing, so each deployment needs at most one
 * version lookup while its JSON is written.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonGetDeploymentDetails extends JsonAction {
    public static final String URI = "/deployments";
    /**
     * Target names matched in doSubmit and filterDeployments. Any other non-empty name makes
     * filterDeployments throw IllegalArgumentException, which doSubmit's generic catch passes to
     * handleException.
     */
    public static final String TARGET_MOBILE = "mobile";
    public static final String TARGET_INTERVIEW = "interview";
    public static final String TARGET_WEBSERVICE = "webservice";
    public static final String TARGET_EMBEDJS = "embedJS";
    public static final String TARGET_STATISTICS = "statistics";
    
    //target for deployments without mobile, interview and webservice distinction; only activated deployments are kept.
    public static final String TARGET_DEFAULT = "";

    // if called with this param set to true, deactivated deployments are kept as well.
    // else only activated ones will remain.
    private static final String PARAM_INCLUDE_DEACTIVATED = "includeDeactivated";

    /**
     * Fixed at construction and non-null from every constructor. filterDeployments switches on
     * this field, while doSubmit branches on its own parameter, so a subclass passing a different
     * target to doSubmit gets the mobile branch chosen by the parameter but filtering chosen by
     * the field.
     */
    protected final String deploymentTarget;
    /**
     * Null until doSubmit assigns it. filterDeployments reads this field and permissionService, so
     * it must only run after doSubmit has looked them up.
     */
    protected DeploymentService service;
    
    private PermissionService permissionService;

    private DataServiceService dataServiceService;

    /**
     * If this is set, only deployments that target a runtime version equal to or lower than the supplied
     * version String will be returned.
     */
    private String maxRuntimeVersion;

    /**
     * Created by initAudit with an empty success message and a failure message. Every constructor
     * records the target on it.
     */
    private Audit audit;

    /**
     * Default constructor; uses the default deployment target.
     */
    public JsonGetDeploymentDetails() {
        // The empty default target keeps only activated deployments and ignores the
        // includeDeactivated request parameter.
        this.deploymentTarget = TARGET_DEFAULT;
        initAudit();
        audit.addDetail("target", deploymentTarget);
    }

    public JsonGetDeploymentDetails(String deploymentTarget) {
        // A null target fails here with NullPointerException rather than later in
        // filterDeployments.
        this.deploymentTarget = Objects.requireNonNull(deploymentTarget);
        initAudit();
        audit.addDetail("target", deploymentTarget);
    }
    public JsonGetDeploymentDetails(String deploymentTarget, String maxRuntimeVersion) {
        this.deploymentTarget = Objects.requireNonNull(deploymentTarget);
        // May be null, which turns off both runtime-version filters. The null is still recorded as
        // an audit detail.
        this.maxRuntimeVersion = maxRuntimeVersion;
        // initAudit must run before addDetail because audit is null until it has been created.
        initAudit();
        audit.addDetail("target", deploymentTarget);
        audit.addDetail("maximum runtime version", maxRuntimeVersion);
    }

    private void initAudit() {
        audit = new Audit("", "Cannot read deployment summaries", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        // The second argument is null, and the mobile-context flag from the base action is carried
        // into the permission checks.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null, this.isMobileContext());
        // The caller's identity is attached before any service call, so a permission failure in
        // doSubmit is audited against that caller.
        audit.setAuthentication(ctx);
        doSubmit(deploymentTarget, ctx);
    }

    protected void doSubmit(String deploymentTarget, PermissionContext ctx) {
        HttpServletResponse response = getResponse();
        // The services are looked up again on every submission instead of being held from
        // construction.
        service = ServiceLocator.getInstance().getDeploymentService();
        dataServiceService = ServiceLocator.getInstance().getDataServiceService();
        permissionService = ServiceLocator.getInstance().getPermissionService();
        try {
            List<Deployment> deployments;
            if (TARGET_MOBILE.equals(deploymentTarget)) {
                deployments = service.getMobileDeploymentSummaries(ctx);
                // The mobile branch does no activation filtering of its own; it only narrows by
                // runtime version when a maximum was given.
                if (maxRuntimeVersion != null) {
                    List<Deployment> filteredDeployments = new ArrayList<>();
                    for (Deployment deployment : deployments) {
                        if (maxRuntimeVersion != null) {
                            // The activated version is looked up by deployment name. The
                            // deployment is kept when isVersionOrLower(its version,
                            // maxRuntimeVersion) is true.
                            DeploymentVersion version = service.getActivatedDeploymentVersion(deployment.getName(), ctx);
                            if (VersionUtils.isVersionOrLower(version.getOpaVersion(), maxRuntimeVersion)) {
                                filteredDeployments.add(deployment);
                            }
                        }
                    }
                    deployments = filteredDeployments;
                }
            } else {
                // All other targets start from every summary visible to ctx, then
                // filterDeployments narrows them.
                deployments = service.getAllDeploymentSummaries(ctx);
                deployments = filterDeployments(deployments, ctx);
            }
            // Maps deployment name to activated version id. deploymentsToJSON writes version
            // fields only for names found in this map.
            Map<String, Integer> dvs = service.getActivatedDeploymentVersions(deployments, ctx);
            List<DataService> dataServices = dataServiceService.getAll(ctx, null);
            // Built once so that deploymentsToJSON resolves a version's data service by id without
            // another service call.
            Map<Integer, DataService> dataServiceMap = buildDataServiceMapById(dataServices);
            // try-with-resources closes the writer even when writing a deployment throws.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object();
                writer.key("deployments");
                deploymentsToJSON(service, ctx, deployments, dvs, dataServiceMap, writer);
                writer.endObject();
            }
        } catch (HubPermissionException e) {
            audit.setFail(e);
            handlePermissionsException(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Returns true only when the parameter is present and equals "true" ignoring case. For
     * example, "TRUE" gives true, while "1", "yes", an empty value or a missing parameter give
     * false.
     */
    private boolean isIncludeDeactivatedParameterSet() {
        HttpServletRequest request = getRequest();
        boolean includeDeactivated = false;
        if (request.getParameterMap().containsKey(PARAM_INCLUDE_DEACTIVATED)) {
            String paramValue = request.getParameter(PARAM_INCLUDE_DEACTIVATED);
            includeDeactivated = Boolean.parseBoolean(paramValue);
        }
        return includeDeactivated;
    }

    private List<Deployment> filterDeployments(List<Deployment> allDeployments, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        List<Deployment> filteredDeployments = new ArrayList<>();

        // Read once before the loop, since it depends only on the request.
        final boolean includeDeactivated = isIncludeDeactivatedParameterSet();

        // For statistics, the list is first narrowed to deployments the caller may list statistics
        // for. Only then does the activation test run.
        if (TARGET_STATISTICS.equals(deploymentTarget)) {
            allDeployments = permissionService.filterByPermission(ctx, SecuredOperation.LIST_DEPLOYMENT_STATISTICS, allDeployments);
        }

        for (Deployment deployment : allDeployments) {
            boolean include;
            if (deploymentTarget == null) {
                include = deployment.isActivated() || includeDeactivated;
            } else {
                switch (deploymentTarget) {
                    // The default target ignores includeDeactivated and keeps activated
                    // deployments only.
                    case TARGET_DEFAULT:
                        include = deployment.isActivated();
                        break;
                    case TARGET_STATISTICS:
                        // For statistics, deactivated deployments are kept only when
                        // includeDeactivated is true.
                        include = deployment.isActivated() || includeDeactivated;
                        break;
                    case TARGET_MOBILE:
                        include = deployment.isMobileActivated();
                        break;
                    case TARGET_INTERVIEW:
                        include = deployment.isInterviewActivated();
                        break;
                    case TARGET_WEBSERVICE:
                        // A webservice deployment qualifies if either its interview service or its
                        // assess services are active.
                        include = deployment.isInterviewServiceActive() || deployment.isAssessServicesActive();
                        break;
                    case TARGET_EMBEDJS:
                        include = deployment.isEmbedJSActivated();
                        break;
                    default:
                        throw new IllegalArgumentException("invalid deployment target");
                }
            }
            // The version lookup runs only for deployments that already passed the target test. It
            // uses the activated version id, so deployments excluded earlier cost no service call.
            if (include && maxRuntimeVersion != null) {
                DeploymentVersion version = service.getDeploymentVersion(deployment.getIdentity(), deployment.getActivatedVersionId(), ctx);
                include = VersionUtils.isVersionOrLower(version.getOpaVersion(), maxRuntimeVersion);
            }
            if (include) {
                filteredDeployments.add(deployment);
            }
        }
        return filteredDeployments;
    }

    /**
     * Writes a JSON array with one object per deployment, in list order. Each object holds id,
     * name, description, optional activatedVersionId, opaversion and dataServiceType, then
     * lastUpdated and collections.
     */
    private void deploymentsToJSON(DeploymentService service, PermissionContext ctx, List<Deployment> deployments,
            Map<String, Integer> dvs, Map<Integer, DataService> dataServiceMap, JSONWriter writer)
                    throws HubRuntimeException, HubPermissionException {
        writer.array();
        for (Deployment deployment : deployments) {
            writer.object();
            String deploymentName = deployment.getName();
            writer.key("id").value(deployment.getIdentity());
            writer.key("name").value(deploymentName);
            writer.key("description").value(deployment.getDescription());
            // Deployments missing from dvs are written without any version or data service fields.
            if (dvs.containsKey(deploymentName)) {
                int activatedVersionId = dvs.get(deploymentName);
                writer.key("activatedVersionId").value(dvs.get(deploymentName));
                DeploymentVersion version = service.getDeploymentVersion(deployment.getIdentity(), activatedVersionId, ctx);
                writer.key("opaversion").value(version.getOpaVersion());
                // dataServiceType is written only when the version names a data service. The id is
                // resolved through the map built in doSubmit.
                if (version.getDataServiceId() != null) {
                    DataService ds = dataServiceMap.get(version.getDataServiceId());
                    writer.key("dataServiceType").value(ds.getType().toString());
                }
            }
            writer.key("lastUpdated").value(JSONUtil.getDateTime(deployment.getLastUpdated()));
            // Collection names are written as a nested JSON array of values.
            writer.key("collections").array().values(deployment.getCollectionNames()).endArray();
            writer.endObject();
        }
        writer.endArray();
    }

    /**
     * Keys data services by id. If two share an id, the later one in the list replaces the
     * earlier.
     */
    private Map<Integer, DataService> buildDataServiceMapById(List<DataService> dataServices) {
        Map<Integer, DataService> retMap = new HashMap<>();
        for (DataService ds : dataServices) {
            retMap.put(ds.getId(), ds);
        }
        return retMap;
    }
}
