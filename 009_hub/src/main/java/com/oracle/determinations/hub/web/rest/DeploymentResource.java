/*
 * Exposes one deployment as a REST resource. A per-API-version descriptor declares its properties,
 * which of them are required or optional for POST and PATCH, and the nested versions,
 * activeVersion and logs resources. getPropertyValue and hideProperty then read each value from
 * the held Deployment. DELETE deactivates an activated deployment before deleting it. PATCH hands
 * the update to DeploymentsAPI, swaps in the returned deployment and renders it through
 * dispatchGet. Each sub-resource lookup records its own read audit on the request.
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
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.RESTRequest.ResponseCode;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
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

public class DeploymentResource extends SingularResource {

	private static final Logger log = LogManager.getLogger(DeploymentResource.class);
	
	/**
	 * Used both as the descriptor's property name and as the sub-resource case label, so the two
	 * stay in step.
	 */
	final static String ACTIVE_VERSION = "activeVersion";

	/**
	 * Extends the default item responses: 410 for GET, PATCH and DELETE, and 409 for PATCH as
	 * well.
	 */
	final static Map<RESTRequest.Method, Map<String, String>> RESPONSES =
			ResponseUtils.defaultCollectionItemResponseMethods()
				.addResponseCodes(RESTRequest.Method.GET, 410)
				.addResponseCodes(RESTRequest.Method.PATCH, 409, 410)
				.addResponseCodes(RESTRequest.Method.DELETE, 410)
			.build();

	/**
	 * Descriptor content depends on the API version (the chatservice value and the nested
	 * descriptors), so descriptors are keyed by APIVersion and built in create.
	 */
	public final static CachedFactory<APIVersion,SingularResourceDescriptor> DESCRIPTOR_CACHE =
			new CachedFactory<APIVersion, SingularResourceDescriptor>()
			{
				@Override
				public SingularResourceDescriptor create(APIVersion apiVersion)
				{
					SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor("deployment", "deployment",
							"A deployment", null, null, "name", 
							EnumSet.of(Method.GET, Method.DELETE, Method.PATCH),
							RESPONSES);
					
					Property nameProp = DESCRIPTOR.addBasicProperty("name", Property.Type.STRING, "The name of the deployment.", PropertyAttribute.Required);
	
					Property descProp = DESCRIPTOR.addBasicProperty("description", Property.Type.STRING, "The description of the deployment.");
	
					// Restricts compatibilityMode to the three listed values.
					Property compatibilityProp = DESCRIPTOR.addBasicProperty("compatibilityMode", Property.Type.STRING,
							"Compatibility for the currently-active deployment.", PropertyAttribute.Required, Arrays.asList("latest", "current", "previous"));
	
					Property collectionsProp = DESCRIPTOR.addBasicArrayProperty("collections", Property.Type.STRING,
							"Collection of which the deployment is a member.", PropertyAttribute.Required);
	
					// The list is mutable so that chatservice can be appended: 12.2.13 allows five
					// service names, while 12.2.14 and higher allow six.
					List<String> serviceTypes = new ArrayList<>(Arrays.asList("interview", "webserviceAssess", "webserviceInterview", "embedjs", "mobile"));
					if(apiVersion.isVersionOrHigher("12.2.14")) serviceTypes.add("chatservice");
					Property servicesProp = DESCRIPTOR.addBasicArrayProperty("services", Property.Type.STRING,
							"The services to which the deployment may be activated.", PropertyAttribute.Optional,
							serviceTypes);
					
					// For POST, name, compatibilityMode, collections and versions are required,
					// and description and services are optional.
					DESCRIPTOR.setRequiredProperty(nameProp, Method.POST);
					DESCRIPTOR.setOptionalProperty(descProp, Method.POST);
					DESCRIPTOR.setRequiredProperty(compatibilityProp, Method.POST);
					DESCRIPTOR.setRequiredProperty(collectionsProp, Method.POST);
					DESCRIPTOR.setOptionalProperty(servicesProp, Method.POST);
					
					// For PATCH only these three are marked optional; name and description get no
					// PATCH setting here.
					DESCRIPTOR.setOptionalProperty(compatibilityProp, Method.PATCH);
					DESCRIPTOR.setOptionalProperty(collectionsProp, Method.PATCH);
					DESCRIPTOR.setOptionalProperty(servicesProp, Method.PATCH);
					
					// Read-only object whose three entries are hidden individually by hideProperty
					// when their service is inactive.
					ObjectProperty serviceURLs = DESCRIPTOR.addObjectProperty("serviceURLs", "URLs for activated services.", PropertyAttribute.ReadOnly);
					serviceURLs.addBasicProperty("interview", Property.Type.STRING, "The start-session URL for the deployment's interview.", PropertyAttribute.ReadOnly);
					serviceURLs.addBasicProperty("webservice", Property.Type.STRING, "The URL for the deployment's web services.", PropertyAttribute.ReadOnly);
					serviceURLs.addBasicProperty("embedjs", Property.Type.STRING, "The URL for the deployment's JavaScript Sessions API.", PropertyAttribute.ReadOnly);
	
					// Takes the nested descriptor for the same apiVersion, so the embedded version
					// schema matches this one.
					DESCRIPTOR.addResourceProperty(ACTIVE_VERSION, DeploymentVersionResource.ACTIVE_DESCRIPTOR_CACHE.get(apiVersion), PropertyAttribute.ReadOnly);
	
					Property versionsProp = DESCRIPTOR.addResourceProperty("versions", DeploymentVersionsResource.DESCRIPTOR_CACHE.get(apiVersion));
					DESCRIPTOR.setRequiredProperty(versionsProp, Method.POST);
					
					// The logs descriptor is one fixed instance, whatever the API version.
					DESCRIPTOR.addResourceProperty("logs", DeploymentLogsV12_2_6.DESCRIPTOR, PropertyAttribute.ReadOnly);
					
					return DESCRIPTOR;
				}
			};

	private final DeploymentsAPI deployAPI;
	private final APIVersion apiVersion;
	/**
	 * Not final because dispatchPatch replaces it with the updated deployment that later reads
	 * use.
	 */
	Deployment deployment;

	DeploymentResource(final String instanceName, final Resource parent, final DeploymentsAPI deployAPI, final Deployment deployment, APIVersion apiVersion) {
		super(instanceName, parent);
		this.deployAPI = deployAPI;
		this.deployment = deployment;
		this.apiVersion = apiVersion;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		// Resolves the descriptor for the version this instance was built with.
		return DESCRIPTOR_CACHE.get(apiVersion);
	}

	/**
	 * Maps a channel to its name in the services property, or to null when that channel is not
	 * exposed. CHATSERVICE yields "chatservice" only from 12.2.14; under 12.2.13 it yields null
	 * and is left out of services.
	 */
	protected static String get12_2_12ChannelName(APIVersion apiVersion, DeploymentChannel channel){
		switch(channel){
			case ASSESS_SERVICES: return "webserviceAssess";
			case INTERVIEW_SERVICE: return "webserviceInterview";
			case EMBEDJS: return "embedjs";
			case INTERVIEW: return "interview";
			case MOBILE: return "mobile";
			case CHATSERVICE: return apiVersion.isVersionOrHigher("12.2.14") ? "chatservice" : null;
			default: return null;
		}
	}

	@Override
	protected Object getPropertyValue(final Property property, final RESTRequest request) {
		// Dispatches on the property name. Any name not listed raises an internal server error, so
		// a new basic property needs a case here.
		switch(property.getName()) {
			case "name": return deployment.getName();
			case "description": return deployment.getDescription();
			case "compatibilityMode": return deployment.getCompatibilityMode().toString();
			// The HashSet drops duplicate names and null names are skipped, so the returned list
			// has no defined order.
			case "services": {
				EnumSet<DeploymentChannel> activeChannels = deployment.getActiveChannels();
				HashSet<String> services = new HashSet<>(activeChannels.size());
				for(DeploymentChannel c : activeChannels){
					if(get12_2_12ChannelName(apiVersion, c) != null) {
						services.add(get12_2_12ChannelName(apiVersion, c));
					}
				}
				return new ArrayList<>(services);
			}
			// Builds each URL from the incoming HTTP request and the deployment name. A single
			// webservice URL serves both the assess and interview web services.
			case "serviceURLs": {
				final ObjectValue urls = new ObjectValue();
				if(deployment.isInterviewActivated())
					urls.addValue("interview",
							WebUtil.getInterviewUrl(request.getHttpRequest(), deployment.getName()));
				if(deployment.isAssessServicesActive() || deployment.isInterviewServiceActive())
					urls.addValue("webservice",
							WebUtil.getWebServiceUrl(request.getHttpRequest(), deployment.getName()));
				if(deployment.isEmbedJSActivated())
					urls.addValue("embedjs",
							WebUtil.getEmbedJSUrl(request.getHttpRequest(), deployment.getName()));
				return urls;
			}
			case "collections": return deployment.getCollectionNames();
			default: throw new RESTInternalServerException(property.getName() + " isn't coded for!");
		}
	}
	
	@Override
	protected boolean hideProperty(Property property){
		switch(property.getName()){
			case "description": return deployment.getDescription() == null;
			case "serviceURLs": return !deployment.isActivated();
			case "interview": return !deployment.isInterviewActivated();
			case "webservice": return !deployment.isAssessServicesActive() && !deployment.isInterviewServiceActive();
			case "embedjs": return !deployment.isEmbedJSActivated();
			default:
				return false;
		}
	}

	/**
	 * Delete a deployment.
	 *
	 * @param request		the request
	 */
	@Override
	protected void dispatchDelete(final RESTRequest request) {
		// The name is captured first for the audit success and failure messages.
		final String deploymentName = deployment.getName();
		final Audit audit = new Audit(
				String.format("Deleted deployment '%s'", deploymentName),
				String.format("Cannot delete deployment '%s'", deploymentName),
				AuditObjectType.DEPLOYMENT, AuditOperation.DELETE);
		// The audit is attached to the request before the permission context is fetched and any
		// service call is made.
		request.setAudit(audit);
		log.debug("REST API Delete Deployment called on '" + getCanonicalName() + "'. Retrieving deployment service.");
		final PermissionContext ctx = com.oracle.determinations.hub.web.OPAHubRESTServlet.getPermissionContext(request);
		audit.setAuthentication(ctx);
		try {
			final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
			// Deletion checks come after the service lookup. The RESTGoneException is thrown
			// inside the try, so it passes through the general catch into
			// request.getRESTException.
			if (deployment.isDeleted()) {
				throw new RESTGoneException("The deployment has already been deleted.");
			}
			// An activated deployment is deactivated first, using its active version id and the
			// caller's user name, and only then deleted.
			if(deployment.isActivated())
				service.deactivateDeployment(deployment.getIdentity(), deployment.getActivatedVersionId(), ctx.getUserRoles().getUserName(), ctx);
			// The object id is set before the delete call, so it is present whether the delete
			// succeeds or throws.
			audit.setObjectID(deployment.getIdentity());
			service.deleteDeployment(deployment.getName(), deployment.getIdentity(), ctx);
			log.debug("Deployment '" + getCanonicalName() + "' has been deleted.");
			request.setResponseCode(ResponseCode.DELETED_NO_CONTENT);
			audit.setSuccess();
		} catch (final HubPermissionException ex) {
			audit.setFail(ex);
			throw request.getRESTException(ex);
		} catch (final Exception ex) {
			throw request.getRESTException(ex);
		}

	}

	/**
	 * Update a deployment.
	 * @param request		the request
	 */
	@Override
	protected void dispatchPatch(final RESTRequest request) {
		final String deploymentName = deployment.getName();
		// An Audits collection holds the update audit and, after the update, a separate READ audit
		// for rendering the result, whose success message is empty.
		final Audits audits = new Audits();
		request.setAudit(audits);
		Audit audit = audits.add(new Audit(
				String.format("Updated deployment '%s'", deploymentName),
				String.format("Cannot update deployment '%s'", deploymentName),
				AuditObjectType.DEPLOYMENT, AuditOperation.UPDATE));

		try {
			final PermissionContext ctx = com.oracle.determinations.hub.web.OPAHubRESTServlet.getPermissionContext(request);
			audit.setAuthentication(ctx);

			// updateDeployment returns the updated deployment, which replaces the field so
			// dispatchGet renders the new state.
			deployment = this.deployAPI.updateDeployment(deployment, request, audit);

			audits.add(new Audit(
				"",
				String.format("Cannot read updated deployment %s", deploymentName),
				AuditObjectType.DEPLOYMENT, AuditOperation.READ));
			// The finally puts the Audits collection back on the request after dispatchGet,
			// whatever audit dispatchGet set itself.
			try {
				this.dispatchGet(request);
			} finally {
				request.setAudit(audits);
			}
		} catch(final HubPermissionException ex) {
			// Marks failure on the collection's current audit: the update audit, or the read audit
			// if the update already finished.
			audits.current().setFail(ex);
			throw request.getRESTException(ex);
		} catch(ProjectNotFoundException ex) {
			// A missing project becomes a plain 404 with no message.
			throw new RESTNotFoundException();
		} catch (final Exception ex) {
			throw request.getRESTException(ex);
		}
	}

	@Override
	protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request) {
		final String deploymentName = deployment.getName();
		switch (subResourceName) {
			case("versions"):  {
				final Audit audit = new Audit(
						String.format("Read versions of deployment '%s'", deploymentName),
						String.format("Cannot read versions of deployment '%s'", deploymentName),
						AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
				request.setAudit(audit);
				final PermissionContext ctx = com.oracle.determinations.hub.web.OPAHubRESTServlet.getPermissionContext(request);
				audit.setAuthentication(ctx);
				final DeploymentVersionsResource deploymentVersionsResource = new DeploymentVersionsResource("versions", this, deployment, deployAPI, apiVersion);
				audit.setSuccess();
				return deploymentVersionsResource;
			}

			case("logs"):  {
				final Audit audit = new Audit(
						String.format("Read logs of deployment '%s'", deploymentName),
						String.format("Cannot read logs of deployment '%s'", deploymentName),
						AuditObjectType.ACTION_LOG, AuditOperation.READ);
				request.setAudit(audit);
				final PermissionContext ctx = com.oracle.determinations.hub.web.OPAHubRESTServlet.getPermissionContext(request);
				audit.setAuthentication(ctx);
				final DeploymentLogsV12_2_6 deploymentLogsResource = new DeploymentLogsV12_2_6("logs", this, deployment);
				audit.setSuccess();
				return deploymentLogsResource;
			}

			case(ACTIVE_VERSION): {
				final Audit audit = new Audit(
						String.format("Read active version of deployment '%s'", deploymentName),
						String.format("Cannot read active version of deployment '%s'", deploymentName),
						AuditObjectType.DEPLOYMENT_VERSION, AuditOperation.READ);
				request.setAudit(audit);
				final PermissionContext ctx = com.oracle.determinations.hub.web.OPAHubRESTServlet.getPermissionContext(request);
				audit.setAuthentication(ctx);
				final Integer activatedVersionId = deployment.getActivatedVersionId();
				// With no active version, null is returned and the audit is left without success.
				if(activatedVersionId == null) {
					return null;
				} else {
					// Looks the version up by the activated id, then rewrites the audit messages
					// with its number, for example "Read version 3 of deployment 'x'", and records
					// success with the version's id.
					final DeploymentVersion v = deployment.getVersionById(deployment.getActivatedVersionId());
					final DeploymentVersionResource deploymentVersionResource = new DeploymentVersionResource(ACTIVE_VERSION, this, deployment, v, deployAPI, apiVersion);
					audit.overrideMessages(
						String.format("Read version %d of deployment '%s'", v.getDeploymentVersion(), deploymentName),
						String.format("Cannot read version %d of deployment '%s'", v.getDeploymentVersion(), deploymentName));
					audit.setSuccess(v.getId());
					return deploymentVersionResource;
				}
			}
		}
		return null;
	}

}
