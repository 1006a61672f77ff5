/*
 * Serves one deployment as a REST resource. A descriptor is built once per API version and decides
 * which properties, services and nested resources exist. Property values come from the
 * `Deployment` model, and extra GET keys appear only when both a query flag and a permission allow
 * them. DELETE deactivates the deployment if needed and then removes it. PATCH sends the request
 * to `DeploymentsAPI`, replaces the held `deployment` with the returned one and re-renders it
 * through `dispatchGet`. The versions, logs and active-version sub-resources are built on demand,
 * and each records an audit on the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.DeploymentUnsupportedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.StatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResourceDescriptor;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The &quot;Deployment Details&quot; REST resource.
 * 
 */
public class DeploymentResource extends SingularResource {
	/**
	 * The logger.
	 */
	private static final Logger log = LogManager.getLogger(DeploymentResource.class);

	/**
	 * Serves as both a descriptor property name and a sub-resource name matched in
	 * `getSubResourceInstance`, so the two must stay equal.
	 */
	static final String ACTIVE_VERSION = "activeVersion";
	
	/**
	 * From 12.2.17 this single-string property takes the place of the older `collections` array.
	 */
	static final String WORKSPACE = "workspace";
	
    static final String ACTIVE_VERSION_NO = "activeVersionNo";
    
    /**
     * Internal code sent with a 400 when the deployment's content cannot support a requested
     * service.
     */
    private static final String INVALID_SERVICES_INTERNAL_CODE = "INVALID_SERVICES";
	
    /**
     * Adds 410 to GET, PATCH and DELETE and 409 to PATCH on top of the default item codes. The 410
     * matches the `RESTGoneException` raised when deleting a deployment already marked deleted.
     */
    static final Map<RESTRequest.Method,Map<String,String>> RESPONSES = ResponseUtils.defaultCollectionItemResponseMethods()
            .addResponseCodes(RESTRequest.Method.GET,new int[] {
                410})
            .addResponseCodes(RESTRequest.Method.PATCH,new int[] {
                409,410})
            .addResponseCodes(RESTRequest.Method.DELETE,new int[] {
                410})
            .build();

	/**
	 * Builds and caches one descriptor per `APIVersion`, since the version changes the property
	 * set. For example, 12.2.14 has a `collections` array and allows `chatservice` and `embedjs`,
	 * while 12.2.17 uses `workspace`, adds `activeVersionNo` and drops `embedjs`.
	 */
	public static final CachedFactory<APIVersion,SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion,SingularResourceDescriptor>() {
		@Override
		public SingularResourceDescriptor create(APIVersion apiVersion) {
			// Having no identity or alias property and using `name` as the instance ID means the
			// deployment is addressed by its name.
			SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor("deployment", "deployment",
					"A deployment",
					null /* No identity property */, null /* No alias property */,                    
					"name" /* Instance ID is also name */,                    
                    EnumSet.of(RESTRequest.Method.GET,RESTRequest.Method.DELETE,RESTRequest.Method.PATCH),
                    RESPONSES);

			Property nameProp = DESCRIPTOR.addBasicProperty("name", Property.Type.STRING, "The name of the deployment.",Property.PropertyAttribute.Required);
			Property descProp = DESCRIPTOR.addBasicProperty("description", Property.Type.STRING,
					"The description of the deployment.");
			Property compatibilityProp = DESCRIPTOR.addBasicProperty("compatibilityMode", Property.Type.STRING,
					"Compatibility for the currently-active deployment.",Property.PropertyAttribute.Required,
					Arrays.asList(new String[] { "latest", "current", "previous" }));
			if (apiVersion.isVersionOrHigher("12.2.17")) {
                // `activeVersionNo` is made optional for PATCH only and is never set for POST.
                Property activeVersionNo = DESCRIPTOR.addBasicProperty(ACTIVE_VERSION_NO, Property.Type.INTEGER, "", Property.PropertyAttribute.Optional);
                DESCRIPTOR.setOptionalProperty(activeVersionNo, RESTRequest.Method.PATCH);
            }
            
            if (apiVersion.isVersionOrHigher("12.2.17")) {
                Property workspaceProp = DESCRIPTOR.addBasicProperty(WORKSPACE, 
                        Property.Type.STRING, 
                        "The workspace which the deployment is a member.",Property.PropertyAttribute.Optional);
                DESCRIPTOR.setRequiredProperty(workspaceProp, RESTRequest.Method.POST);
                DESCRIPTOR.setOptionalProperty(workspaceProp, RESTRequest.Method.PATCH);
            }
            else {
                // Before 12.2.17, the collections property was an array.
                Property collectionsProp = DESCRIPTOR.addBasicArrayProperty("collections", Property.Type.STRING, "Collection of which the deployment is a member.", Property.PropertyAttribute.Required);
                DESCRIPTOR.setRequiredProperty(collectionsProp,RESTRequest.Method.POST);
                DESCRIPTOR.setOptionalProperty(collectionsProp,RESTRequest.Method.PATCH);
            }

			// This is wrapped in an `ArrayList` because the fixed-size list from `Arrays.asList`
			// would throw on `add`. Traced through the gates below: 12.2.14 allows interview,
			// webserviceAssess, webserviceInterview, mobile, chatservice and embedjs, and 12.2.17
			// allows the same list without embedjs.
			List<String> serviceTypes=new ArrayList<>(Arrays.asList(new String[] { "interview", "webserviceAssess", "webserviceInterview", "mobile" } ));
			if (apiVersion.isVersionOrHigher("12.2.14")) {
                serviceTypes.add("chatservice");
            }
			if (!apiVersion.isVersionOrHigher("12.2.17")) {
			    serviceTypes.add("embedjs");
			}
			Property servicesProp = DESCRIPTOR.addBasicArrayProperty("services", Property.Type.STRING,
					"The services to which the deployment may be activated.", Property.PropertyAttribute.Optional, serviceTypes);

			// Per-method requirements are set here, once every property they refer to exists.
			DESCRIPTOR.setRequiredProperty(nameProp,RESTRequest.Method.POST);
			DESCRIPTOR.setOptionalProperty(descProp,RESTRequest.Method.POST);
			DESCRIPTOR.setRequiredProperty(compatibilityProp,RESTRequest.Method.POST);
			DESCRIPTOR.setOptionalProperty(servicesProp,RESTRequest.Method.POST);

			DESCRIPTOR.setOptionalProperty(compatibilityProp,RESTRequest.Method.PATCH);
			DESCRIPTOR.setOptionalProperty(servicesProp,RESTRequest.Method.PATCH);

			// A read-only nested object whose children are hidden one by one in `hideProperty`,
			// depending on which channels are active.
			ObjectProperty serviceURLs = DESCRIPTOR.addObjectProperty("serviceURLs", "URLs for activated services.", Property.PropertyAttribute.ReadOnly);
			serviceURLs.addBasicProperty("interview", Property.Type.STRING, "The start-session URL for the deployment's interview.", Property.PropertyAttribute.ReadOnly);
			serviceURLs.addBasicProperty("webservice", Property.Type.STRING, "The URL for the deployment's web services.", Property.PropertyAttribute.ReadOnly);
            if (!apiVersion.isVersionOrHigher("12.2.17")) {
                // embedjs removed in 12.2.17
                serviceURLs.addBasicProperty("embedjs", Property.Type.STRING, "The URL for the deployment's JavaScript Sessions API.", Property.PropertyAttribute.ReadOnly);
            }
			// The sub-resource descriptors are taken from their own caches with the same
			// `apiVersion`, so nested shapes follow the caller's version.
			DESCRIPTOR.addResourceProperty(ACTIVE_VERSION ,(ResourceDescriptor) DeploymentVersionResource.ACTIVE_DESCRIPTOR_CACHE.get(apiVersion),Property.PropertyAttribute.ReadOnly);
			
			// A POST must supply versions, while the logs below are read-only.
			Property versionsProp = DESCRIPTOR.addResourceProperty("versions", (ResourceDescriptor) DeploymentVersionsResource.DESCRIPTOR_CACHE.get(apiVersion) );
            DESCRIPTOR.setRequiredProperty(versionsProp,RESTRequest.Method.POST);
            DESCRIPTOR.addResourceProperty("logs", (ResourceDescriptor) DeploymentLogsResource.DESCRIPTOR_CACHE.get(apiVersion),Property.PropertyAttribute.ReadOnly);
            return DESCRIPTOR;
        }
    };

	/**
	 * Used for every permission check and for audit authentication.
	 */
	private final PermissionContext ctx;

	private final DeploymentsAPI deployAPI;

	private final APIVersion apiVersion;

	private final boolean usingObsoleteApi;
	
	private final boolean hasUnregisteredOperations;
	
	/**
	 * Not final, because `dispatchPatch` replaces it with the updated deployment before
	 * re-rendering.
	 */
	Deployment deployment;

	/**
	 * Read only when the thirty-day trend is requested, so it must be set in that case.
	 */
	private StatisticsAggregate stat;

	/*
	 * Package Scope.
	 */
	DeploymentResource(String instanceName, Resource parent, DeploymentsAPI deployAPI, Deployment deployment,
			StatisticsAggregate stat, boolean usingObsoleteApi, boolean hasUnregisteredOperations, APIVersion apiVersion, PermissionContext ctx) {
		// The obsolete-API and unregistered-operations flags are worked out by the caller, and
		// this class only decides whether to expose them.
		super(instanceName, parent);

		this.deployAPI = deployAPI;
		this.deployment = deployment;
		this.apiVersion = apiVersion;
		this.stat = stat;
		this.ctx = ctx;
		this.usingObsoleteApi = usingObsoleteApi;
		this.hasUnregisteredOperations = hasUnregisteredOperations;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		// The descriptor is looked up from this resource's own API version on each call, so
		// versions never share a shape.
		return DESCRIPTOR_CACHE.get(apiVersion);
	}

	/**
	 * Parses a service name into a deployment channel.
	 *
	 * @param serviceName the service name to parse.
	 * @return true iff the channel is valid, set, and supported for the Hub version.
	 */
	protected static boolean parseChannel(APIVersion apiVersion,String serviceName, EnumSet<DeploymentChannel> channels) {
		// Adds one or two channels to the caller's set. It returns false, leaving the set
		// unchanged, for unknown names and for names the version does not accept. For example,
		// "webservice" under 12.2.11 adds both ASSESS_SERVICES and INTERVIEW_SERVICE, but under
		// 12.2.12 it returns false. "chatservice" is accepted from 12.2.12.
		switch (serviceName) {
		case "interview":
			channels.add(DeploymentChannel.INTERVIEW);
			return true;
		case "webservice":
			// Channel removed in 12.2.12
			if (apiVersion.isVersionOrHigher("12.2.12"))
				return false;
			channels.add(DeploymentChannel.ASSESS_SERVICES);
			channels.add(DeploymentChannel.INTERVIEW_SERVICE);
			return true;
		case "webserviceAssess":
			// Channel introduced in 12.2.12
			if (!apiVersion.isVersionOrHigher("12.2.12"))
				return false;
			channels.add(DeploymentChannel.ASSESS_SERVICES);
			return true;
		case "webserviceInterview":
			// Channel introduced in 12.2.12
			if (!apiVersion.isVersionOrHigher("12.2.12"))
				return false;
			channels.add(DeploymentChannel.INTERVIEW_SERVICE);
			return true;
		case "mobile":
			channels.add(DeploymentChannel.MOBILE);
			return true;
		case "embedjs":
			// Channel removed in 12.2.17
			if (apiVersion.isVersionOrHigher("12.2.17"))
				return false;
			channels.add(DeploymentChannel.EMBEDJS);
			return true;
		case "chatservice":
			// Channel mapped in 12.2.12
			if (!apiVersion.isVersionOrHigher("12.2.12"))
				return false;
			channels.add(DeploymentChannel.CHATSERVICE);
			return true;
		}
		return false;
	}

	/**
	 * Maps the deployment channel to the
	 * corresponding Service.
	 * @param channel The DeploymentChannel to name.
	 * @return The corresponding Service name, or null if none is available.
	 */
	protected static String getChannelName(APIVersion apiVersion,DeploymentChannel channel) {
        // Maps a channel back to its service name for output. EMBEDJS never gets a name, so it
        // never appears in `services`. CHATSERVICE is named only from 12.2.14, and the two
        // web-service channels get the same names for every version.
        switch (channel) {
            case ASSESS_SERVICES:
                return "webserviceAssess";
            case INTERVIEW_SERVICE:
                return "webserviceInterview";
            case INTERVIEW:
                return "interview";
            case MOBILE:
                return "mobile";
            case CHATSERVICE:
                if (apiVersion.isVersionOrHigher("12.2.14"))
                    return "chatservice";
                break;
			case EMBEDJS:
			default:
				break;
		}
		return null;
	}

    /**
     * Maps each descriptor property name to a model value. A property with no case here causes a
     * 500, so any property added to the descriptor needs a matching case.
     */
    protected Object getPropertyValue(Property property,RESTRequest request) {
        switch (property.getName()) {
            case "name": return deployment.getName();
            case "description": return deployment.getDescription();
            case "compatibilityMode": return deployment.getCompatibilityMode().toString();
            case "services": {
                EnumSet<DeploymentChannel> activeChannels=deployment.getActiveChannels();
                // The set drops duplicate names, and the returned list has no defined order.
                HashSet<String> services = new HashSet<String>(activeChannels.size());
                for (DeploymentChannel c : activeChannels) {
                    if (getChannelName(apiVersion,c) != null) {
                        services.add(getChannelName(apiVersion,c));
                    }
                }
                return new ArrayList<String>(services);
            }
            case "serviceURLs":
                // The URLs are built from the incoming HTTP request and the deployment name. A
                // single `webservice` URL is given when either web-service channel is active.
                ObjectValue urls = new ObjectValue();
                if (deployment.isInterviewActivated()) {
                    urls.addValue("interview",
                        WebUtil.getInterviewUrl(request.getHttpRequest(),deployment.getName())
                    );
                }
                if (deployment.isAssessServicesActive() || deployment.isInterviewServiceActive()) {
                    urls.addValue("webservice",WebUtil.getWebServiceUrl(request.getHttpRequest(),deployment.getName()));
                }
                return urls;
            case "collections": return deployment.getCollectionNames();
            case WORKSPACE: return deployment.getCollection();
            // Null when the deployment is not activated. Otherwise it gives the version number of
            // the version whose ID is the activated one.
            case ACTIVE_VERSION_NO: return deployment.isActivated() ? deployment.getVersionById(deployment.getActivatedVersionId()).getDeploymentVersion() : null;
            default: throw new RESTInternalServerException(property.getName() + " isn't coded for!");
        }
}

    /**
     * Returns whether the trends were requested, and we have a recent enough API.
     * 
     * @param request The request.
     * @param apiVersion     The version of the API.
     * @return true if both conditions hold.
     */
    static boolean isTrendStatsRequested(RESTRequest request, APIVersion apiVersion) {
        // All three flag checks need 12.2.17 or later, so older clients that send these parameters
        // get no extra keys.
        return request.hasParameter("thirtyDayTrend") && apiVersion.isVersionOrHigher("12.2.17");
    }
    
    /**
     * Returns whether the obsolete API check was requested, and we have a recent enough API.
     * 
     * @param request The request.
     * @param apiVersion     The version of the API.
     * @return true if both conditions hold.
     */
    static boolean isObsoleteAPICheckRequested(RESTRequest request, APIVersion apiVersion) {
        return request.hasParameter("obsoleteApiCheck") && apiVersion.isVersionOrHigher("12.2.17");
    }
    
    /**
     * Returns whether the operation check was requested, and we have a recent enough API.
     * 
     * @param request The request.
     * @param apiVersion     The version of the API.
     * @return true if both conditions hold.
     */
    static boolean isOperationCheckRequested(RESTRequest request, APIVersion apiVersion) {
        return request.hasParameter("operationCheck") && apiVersion.isVersionOrHigher("12.2.17");
    }
    
    @Override
    protected void writeAdditionalProperties(JSONWriter writer, RESTRequest request) {
        PermissionService permissionService=ServiceLocator.getInstance().getPermissionService();
        super.writeAdditionalProperties(writer,request);
        // Charts need both the `charts` parameter and statistics permission on this particular
        // deployment. A permission failure while fetching them becomes a REST exception.
        if (request.hasParameter("charts") && ServiceLocator.getInstance().getPermissionService().hasPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS, deployment)) {
            StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
            try {
                writer.key("charts").array();
                List<StatisticsChart> deploymentCharts = statisticsService.findDeploymentSpecificStatisticsCharts(deployment,ctx);
                for (StatisticsChart chart : deploymentCharts) {
                    writer.value(chart.toJsonObject());
                }
                writer.endArray();
            }
            catch (HubPermissionException ex) {
                throw request.getRESTException(ex);
            }
        }
        if (isTrendStatsRequested(request,apiVersion)) {
            // The percentage is rounded down and written as a double, so 12.7 becomes 12.0.
            writer.key("thirtyDayTrend").value(Math.floor(this.stat.getPercentage().doubleValue()));
        }
        
        if ( isObsoleteAPICheckRequested(request,apiVersion)) {
            // These keys are written only when true and are simply left out otherwise. The
            // permission checked is general rather than tied to this deployment.
            if (permissionService.hasPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_STATISTICS) && usingObsoleteApi) {
                writer.key("usingObsoleteApi").value(true);
            }
        }
        
        if (isOperationCheckRequested(request,apiVersion)) {
            // Unregistered operations are reported only when the interview channel is activated.
            if (permissionService.hasPermission(ctx, SecuredOperation.VIEW_OPERATIONS) && deployment.isInterviewActivated() && hasUnregisteredOperations) {
                writer.key("hasUnregisteredOperations").value(true);
            }
        }
    }
	
	/**
	 * Hides `description` when it is null and the whole `serviceURLs` object when the deployment
	 * is not activated. Inside that object, each URL is hidden when its channels are inactive,
	 * which keeps these rules in line with the URL-building in `getPropertyValue`.
	 */
	protected boolean hideProperty(Property property) {
		switch (property.getName()) {
			case "description": return deployment.getDescription() == null;
			case "serviceURLs": return !deployment.isActivated();
			case "interview": return !deployment.isInterviewActivated();
			case "webservice": return !deployment.isAssessServicesActive() && !deployment.isInterviewServiceActive();
		}
		return false;
	}

	/**
	 * Runs in this order: the gone check, deactivating the activated version if there is one, the
	 * delete, then 204 No Content. The audit is attached to the request first, so it is present
	 * whichever step throws.
	 */
	protected void dispatchDelete(RESTRequest request) {
		final String deploymentName=deployment.getName();
		final Audit audit = new Audit(String.format("Deleted deployment '%s'",deploymentName), String.format("Cannot delete deployment '%s'",deploymentName),
		                                AuditObjectType.DEPLOYMENT, AuditOperation.DELETE);
		request.setAudit(audit);
		log.debug("REST API Delete Deployment called on '" + getCanonicalName() + "'. Retrieving deployment service.");
		audit.setAuthentication(ctx);
		try {
			DeploymentService service=ServiceLocator.getInstance().getDeploymentService();
			if (deployment.isDeleted()) 
				throw new RESTGoneException("The deployment has already been deleted.");
			if (deployment.isActivated()) 
				// deactivate the deployment before deleting it
				service.deactivateDeployment(deployment.getIdentity(), deployment.getActivatedVersionId(), ctx.getUserRoles().getUserName(), ctx);
			// The object ID is recorded before the delete call, so a failed delete is still
			// audited against this deployment.
			audit.setObjectID(deployment.getIdentity());
			service.deleteDeployment(deployment.getName(), deployment.getIdentity(), ctx);
			log.debug("Deployment '" + getCanonicalName() + "' has been deleted.");
			request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
			audit.setSuccess();
		} catch (HubPermissionException ex) {
			audit.setFail(ex);
			throw request.getRESTException(ex);
		} catch (Exception ex) {
		    throw request.getRESTException(ex);
		}
	}

	protected void dispatchPatch(RESTRequest request) {
	    final String deploymentName=deployment.getName();
		// An audit collection is used because the update and the following read each get their own
		// entry. The update's entry is added first.
		final Audits audits = new Audits();
		request.setAudit(audits);
		Audit audit=audits.add(new Audit(String.format("Updated deployment '%s'",deploymentName), String.format("Cannot update deployment '%s'",deploymentName), AuditObjectType.DEPLOYMENT, AuditOperation.UPDATE));
		try {
		    audit.setAuthentication(ctx);
			// `updateDeployment` returns the new state, and assigning it before `dispatchGet`
			// makes the response show the update.
			deployment=deployAPI.updateDeployment(deployment, request, audits);
			// The read audit is appended after the update succeeds, so a failure while re-reading
			// is attributed to the read.
			audits.add(new Audit("", String.format("Cannot read updated deployment %s",deploymentName), AuditObjectType.DEPLOYMENT, AuditOperation.READ));
			try {
				dispatchGet(request); // refetch new state...
			} finally {
				// Whatever `dispatchGet` does to the request's audit, and even if it throws, the
				// request ends up carrying this collection.
				request.setAudit(audits);
			}
		} catch (HubPermissionException ex) {
			// Only a permission failure marks the most recent audit entry as failed.
			audits.current().setFail(ex);
			throw request.getRESTException(ex);
		} catch (DeploymentUnsupportedException ex) {
			// The content of the deployment didn't support one of the services selected.
			throw new RESTBadRequestException(ex.getLocalizedMessage(), INVALID_SERVICES_INTERNAL_CODE);
		} catch (ProjectNotFoundException ex) {
			// A missing project becomes a bare 404. An unsupported service, handled just above,
			// becomes a 400 carrying `INVALID_SERVICES`.
			throw new RESTNotFoundException();
		} catch (Exception ex) {
		    throw request.getRESTException(ex);
		}
	}

	/**
	 * Builds the named sub-resource and records a read audit on the request. Success is marked as
	 * soon as the sub-resource is constructed, before it serves anything.
	 */
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
	    final String deploymentName=deployment.getName();
		switch (subResourceName) {
			case "versions": 
				Audit audit=new Audit(String.format("Read versions of deployment '%s'",deploymentName), 
				                      String.format("Cannot read versions of deployment '%s'",deploymentName), 
				                      AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
				request.setAudit(audit);
                audit.setAuthentication(ctx);
				DeploymentVersionsResource deploymentVersionsResource = new DeploymentVersionsResource("versions",this,deployment,deployAPI,apiVersion);
				audit.setSuccess();
				return deploymentVersionsResource;
			case "logs":
                final Audit logsAudit=new Audit(String.format("Read logs of deployment '%s'",deploymentName), 
					                      String.format("Cannot read logs of deployment '%s'",deploymentName), 
					                      AuditObjectType.ACTION_LOG, AuditOperation.READ);
				request.setAudit(logsAudit);
				logsAudit.setAuthentication(ctx);
                DeploymentLogsResource deploymentLogsResource = new DeploymentLogsResource("logs",this,deployment,apiVersion);
                logsAudit.setSuccess();
                return deploymentLogsResource;
			case ACTIVE_VERSION:
				Audit avAudit=new Audit(String.format("Read active version of deployment '%s'",deploymentName), 
                                        String.format("Cannot read active version of deployment '%s'",deploymentName), 
                                        AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
				request.setAudit(avAudit);
				avAudit.setAuthentication(ctx);
				// With no activated version this returns null without marking the audit
				// successful.
				final Integer activatedVersionId = deployment.getActivatedVersionId();
				if (activatedVersionId == null) 
				    return null;
				DeploymentVersion v = deployment.getVersionById(deployment.getActivatedVersionId());
				DeploymentVersionResource deploymentVersionResource = new DeploymentVersionResource(ACTIVE_VERSION,this,deployment,v,null,deployAPI,apiVersion);
				// Once the version is known, the messages are rewritten to include it, for example
				// "Read version 3 of deployment 'x'", and success is recorded with that version's
				// ID.
				avAudit.overrideMessages(String.format("Read version %d of deployment '%s'",v.getDeploymentVersion(),deploymentName),String.format("Cannot read version %d of deployment '%s'",v.getDeploymentVersion(),deploymentName));
				avAudit.setSuccess(v.getId());
				return deploymentVersionResource;
		}
		// Any other sub-resource name gives null.
		return null;
	}
}
