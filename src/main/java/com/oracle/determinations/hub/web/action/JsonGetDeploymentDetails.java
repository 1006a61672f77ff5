/*
 * Answers a request for deployment summaries as JSON, filtered by a target string fixed at
 * construction and optionally by a maximum runtime version. submit builds the permission context
 * and calls doSubmit, which looks up the services, selects the deployments and writes
 * {"deployments": [...]} through deploymentsToJSON. The mobile target has its own summary list and
 * version filter; every other target goes through filterDeployments, which also reads the
 * includeDeactivated request parameter. Activated version ids and all data services are fetched
 * once per request and reused for every deployment written.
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

/**
 * Retrieve details of all deployments or filter the list by activation targets
 *
 */
public class JsonGetDeploymentDetails extends JsonAction {

    public static final String URI = "/deployments";

    public static final String TARGET_MOBILE = "mobile";

    public static final String TARGET_INTERVIEW = "interview";

    public static final String TARGET_WEBSERVICE = "webservice";

    public static final String TARGET_EMBEDJS = "embedJS";

    public static final String TARGET_STATISTICS = "statistics";

    public static final String TARGET_DEFAULT = "";

    /**
     * This request parameter is read by isIncludeDeactivatedParameterSet and only affects the
     * statistics target and a null target.
     */
    private final static String PARAM_INCLUDE_DEACTIVATED = "includeDeactivated";

    protected final String deploymentTarget;

    /**
     * This field is assigned at the start of every doSubmit call, together with dataServiceService
     * and permissionService. filterDeployments reads service and permissionService from these
     * fields, so the assignments must come before it runs.
     */
    protected DeploymentService service;

    private PermissionService permissionService;

    private DataServiceService dataServiceService;

    /**
     * Null means there is no version limit; only the three-argument constructor sets it.
     */
    private String maxRuntimeVersion;

    private Audit audit;


    /**
     * The default target "" makes filterDeployments keep only activated deployments.
     */
    public JsonGetDeploymentDetails() {

        this.deploymentTarget = TARGET_DEFAULT;
        initAudit();
        audit.addDetail("target", deploymentTarget);
    }

    public JsonGetDeploymentDetails(String deploymentTarget) {

        // A null target is rejected here, so this constructor never builds an action without a
        // target.
        this.deploymentTarget = Objects.requireNonNull(deploymentTarget);
        initAudit();
        audit.addDetail("target", deploymentTarget);
    }

    public JsonGetDeploymentDetails(String deploymentTarget, String maxRuntimeVersion) {

        this.deploymentTarget = Objects.requireNonNull(deploymentTarget);
        this.maxRuntimeVersion = maxRuntimeVersion;
        initAudit();
        audit.addDetail("target", deploymentTarget);
        // maxRuntimeVersion may be null and is recorded on the audit as given.
        audit.addDetail("maximum runtime version", maxRuntimeVersion);
    }

    private void initAudit () {

        // Each constructor calls this before adding details, because addDetail needs the audit to
        // exist.
        audit = new Audit("", "Cannot read deployment summaries", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {

        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null, isMobileContext());
        audit.setAuthentication(ctx);
        doSubmit(deploymentTarget, ctx);
    }

    /**
     * The mobile check below uses the deploymentTarget parameter, while filterDeployments reads
     * the field, so a subclass passing a different target affects only the mobile choice.
     */
    protected void doSubmit(String deploymentTarget, PermissionContext ctx) throws IOException {

        HttpServletResponse response = getResponse();

        service = ServiceLocator.getInstance().getDeploymentService();
		dataServiceService = ServiceLocator.getInstance().getDataServiceService();
		permissionService = ServiceLocator.getInstance().getPermissionService();

        try {

            List<Deployment> deployments;

            if (TARGET_MOBILE.equals(deploymentTarget)) {

                deployments = service.getMobileDeploymentSummaries(ctx);

                // With a maximum set, each mobile deployment's activated version is loaded by
                // name, and the deployment is kept only when VersionUtils.isVersionOrLower(that
                // version's OPA version, maxRuntimeVersion) is true. Without a maximum, the mobile
                // list is returned as fetched.
                if (maxRuntimeVersion != null) {
                    List<Deployment> filteredDeployments = new ArrayList<Deployment>();

                    for (Deployment deployment : deployments) {

                        if (maxRuntimeVersion != null) {

                            DeploymentVersion version = service.getActivatedDeploymentVersion(deployment.getName(),  ctx);

                            if (VersionUtils.isVersionOrLower(version.getOpaVersion(), maxRuntimeVersion)) {
                                filteredDeployments.add(deployment);
                            }
                        }
                    }

                    deployments = filteredDeployments;
                }
            } else {

                deployments = service.getAllDeploymentSummaries(ctx);
                deployments = filterDeployments(deployments, ctx);
            }

            // Get all activated versions for all deployments
            Map<String, Integer> dvs = service.getActivatedDeploymentVersions(deployments, ctx);
            // The dvs map above holds the activated version id for each deployment name and is
            // used by deploymentsToJSON. All data services are read once here rather than once per
            // deployment.
            List<DataService> dataServices = dataServiceService.getAll(ctx, null);
            Map<Integer, DataService> dataServiceMap = buildDataServiceMapById(dataServices);

            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {

                writer.object();
                writer.key("deployments");

                deploymentsToJSON(service, ctx, deployments, dvs, dataServiceMap, writer);

                writer.endObject();
            }
        } catch (HubPermissionException e) {

            // Permission failures are audited and passed to the permission handler. Any other
            // exception, including the IllegalArgumentException for an unknown target, goes to
            // handleException.
            audit.setFail(e);
            handlePermissionsException(e);
        } catch (Exception e) {

            handleException(e);
        }
    }

    private boolean isIncludeDeactivatedParameterSet() {
        final HttpServletRequest request = getRequest();

        // Only "true" in any letter case enables this: "TRUE" gives true, while "yes", "1", an
        // empty value or a missing parameter give false.
        if (request.getParameterMap().containsKey(PARAM_INCLUDE_DEACTIVATED)) {
            final String paramValue = request.getParameter(PARAM_INCLUDE_DEACTIVATED);
            return Boolean.parseBoolean(paramValue);
        } else {
            return false;
        }
    }

    private List<Deployment> filterDeployments(List<Deployment> allDeployments, PermissionContext ctx)
            throws HubPermissionException, HubRuntimeException {

        List<Deployment> filteredDeployments = new ArrayList<Deployment>();

        final boolean includeDeactivated = isIncludeDeactivatedParameterSet();

        // For the statistics target, the list is first narrowed to deployments the caller may list
        // statistics for, and the checks below run only on that subset.
        if (TARGET_STATISTICS.equals(deploymentTarget)) {
            allDeployments = permissionService.filterByPermission(ctx, SecuredOperation.LIST_DEPLOYMENT_STATISTICS, allDeployments);
        }

        for (Deployment deployment : allDeployments) {

            boolean include;

            // Inclusion rules by target: a null target or "statistics" keeps activated
            // deployments, plus deactivated ones when includeDeactivated is set. "" keeps
            // activated ones, "mobile" mobile-activated ones and "interview" interview-activated
            // ones. "webservice" needs the interview service or the assess services to be active.
            if (deploymentTarget == null) {

                include = deployment.isActivated() || includeDeactivated;

            } else {

                switch (deploymentTarget) {

                case TARGET_DEFAULT:
                    include = deployment.isActivated();
                    break;

                case TARGET_STATISTICS:
                    include = deployment.isActivated() || includeDeactivated;
                    break;

                case TARGET_MOBILE:
                    include = deployment.isMobileActivated();
                    break;

                case TARGET_INTERVIEW:
                    include = deployment.isInterviewActivated();
                    break;

                case TARGET_WEBSERVICE:
                    include = deployment.isInterviewServiceActive() || deployment.isAssessServicesActive();
                    break;

                // Any other target string throws, which abandons the whole list.
                default:
                    throw new IllegalArgumentException("invalid deployment target");
                }
            }

            // With a maximum set, each deployment's version is loaded from its own
            // activatedVersionId, even when the target rule has already excluded it, and the
            // result is ANDed into include.
            if (maxRuntimeVersion != null) {

                DeploymentVersion version = service.getDeploymentVersion(deployment.getIdentity(), deployment.getActivatedVersionId(), ctx);
                include = include && VersionUtils.isVersionOrLower(version.getOpaVersion(), maxRuntimeVersion);
            }

            if (include) {
                filteredDeployments.add(deployment);
            }
        }

        return filteredDeployments;
    }

    /**
     * Writes one object per deployment in list order. The activatedVersionId and opaversion keys,
     * and possibly dataServiceType, appear only when dvs has an entry for the deployment's name.
     */
    private void deploymentsToJSON(DeploymentService service, PermissionContext ctx, List<Deployment> deployments, Map<String, Integer> dvs, Map<Integer, DataService> dataServiceMap, JSONWriter writer)
            throws HubRuntimeException, HubPermissionException {

        writer.array();

        for (Deployment deployment : deployments) {

            writer.object();

            String deploymentName = deployment.getName();

            writer.key("id").value(deployment.getIdentity());
            writer.key("name").value(deploymentName);
            writer.key("description").value(deployment.getDescription());

            if (dvs.containsKey(deploymentName)) {

                final int activatedVersionId = dvs.get(deploymentName);

                writer.key("activatedVersionId").value(dvs.get(deploymentName));

                DeploymentVersion version = service.getDeploymentVersion(deployment.getIdentity(), activatedVersionId, ctx);

                writer.key("opaversion").value(version.getOpaVersion());

                // dataServiceType is written only when the version names a data service and that
                // id is among the data services fetched for this request; otherwise the key is
                // left out.
                if (version.getDataServiceId() != null) {
					DataService ds = dataServiceMap.get(version.getDataServiceId());
					
					if (ds != null) {
						 writer.key("dataServiceType").value(ds.getType().toString());
					}
				}
            }

            // The workspace key carries the deployment's collection.
            writer.key("lastUpdated").value(JSONUtil.getDateTime(deployment.getLastUpdated()));
			writer.key("workspace").value(deployment.getCollection());
            writer.endObject();
        }

        writer.endArray();
    }
	
	/**
	 * Indexes the data services by id. A duplicate id keeps the last entry, and an empty list
	 * gives an empty map.
	 */
	private Map<Integer, DataService> buildDataServiceMapById(List<DataService> dataServices) {
		
		Map<Integer, DataService> retMap = new HashMap<Integer, DataService>();
		
		for (DataService ds : dataServices) {
			retMap.put(ds.getId(), ds);
		}
		
		return (retMap);		
	}
}
