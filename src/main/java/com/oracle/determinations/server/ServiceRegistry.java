/*
 * Maps requests and deployments to SOAP services. getService chooses a service from the action,
 * API version and the deployed model's enabled services. The other public methods build
 * ServiceDescription lists with WSDL links for the info pages. Interview services are offered only
 * when the KUBERNETES feature flag is off, and each service has exactly one supported API version.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.exceptions.NoSuchServiceException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.answer.v12_2_1.AnswerService1221;
import com.oracle.determinations.server.services.assess.v12_2_1.GenericAssessService1221;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_2_5.InterviewService1225;
import com.oracle.determinations.server.services.server.v12_2.ServerService122;
import com.oracle.determinations.util.EndpointNames;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ServiceRegistry {
	
	private static final Logger log = LogManager.getLogger(ServiceRegistry.class);

	
	private DSServletContext ctx;
	/**
	 * Read once per registry; when false, interview services are neither dispatched nor listed.
	 */
	private final boolean interviewServiceEnable = !FeatureFlags.KUBERNETES;

	ServiceRegistry(DSServletContext dsContext)
	{
		ctx = dsContext;
	}
	
	/**
     *  Returns a service implementation for the specified request/response
     *  @param request The request to service
     *  @return a service instance to handle the specified request
     */
	NativeService getService(DSRequest request) {
		
		// Returns null when nothing matches, including an unsupported API version or a deployment
		// without the needed service.
		log.debug("Getting service for endpoint " + request.getRequestURI());

		final String requestURL = request.getRequestURL().toString();

		final URI uri = request.getOPAURI();

		// An empty action has no service.
		if (uri.getAction().equals("")) {
			return null;
		}
		
		if (uri.getAction().equals("server")) {
			// Only version 12.2 of the server service exists; any other version falls through to
			// null.
			if ("12.2".equals(uri.getApiVersion())) {
				return new ServerService122(ctx, requestURL, request.getDeploymentNamespace());
			}
		} else {
			// All other actions name a deployment, looked up in the request's namespace.
			String endpointDeployName = uri.getRulebase();
			
	        RuntimeActiveDeployment deploy = ctx.getPolicyModelManager().getDeploymentInfoForDsEndpoint(request.getDeploymentNamespace(), endpointDeployName,
                EnumSet.of(DeploymentService.ASSESS_SERVICES, DeploymentService.INTERVIEW_SERVICE));

			if (deploy != null) {
  				if (request.getServiceName().equals("answer")
					  && deploy.getServices().contains(DeploymentService.ASSESS_SERVICES)) {
					InterviewRulebase rb = ctx.getPolicyModelManager().getPolicyModel(deploy.getIdentifier(),deploy.getName());
					Mapping mapping = AbstractAnswerService.getMapping(rb);
					// The answer service also needs a mapping from the policy model; without one,
					// the request gets null even when the version matches.
					if (mapping != null && "12.2.1".equals(uri.getApiVersion())) {
						return new AnswerService1221(rb, request.getDeploymentNamespace(), ctx, requestURL, mapping);
					}
				} else if (request.getServiceName().equals("assess")
					    && deploy.getServices().contains(DeploymentService.ASSESS_SERVICES)) {
					InterviewRulebase rb = ctx.getPolicyModelManager().getPolicyModel(deploy.getIdentifier(),deploy.getName());
					if ("12.2.1".equals(uri.getApiVersion())) {
						return new GenericAssessService1221(rb, request.getDeploymentNamespace(), ctx, requestURL);
					}
				} else if (interviewServiceEnable && request.getServiceName().equals("interview")
					    && deploy.getServices().contains(DeploymentService.INTERVIEW_SERVICE)) {
					InterviewRulebase rb = ctx.getPolicyModelManager().getPolicyModel(deploy.getIdentifier(),deploy.getName());
					if ("12.2.5".equals(uri.getApiVersion())) {
						return new InterviewService1225(rb, request.getDeploymentNamespace(), ctx, requestURL);
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * The class tests use isAssignableFrom, so subclasses match too, and the first matching branch
	 * wins. For a context path of /ds and the server service, the URI is
	 * /ds/server/soap/12.2?wsdl. Other classes throw IllegalArgumentException.
	 */
	private static ServiceDescription getDescription(String virtualContextPath, Class service, String deploymentName, String deploymentNamespace) {
		String serviceURI;
		String name;
		
		if (ServerService122.class.isAssignableFrom(service)) {
			serviceURI = "/server/soap/12.2";
			name = ServerService122.makeServiceName(deploymentNamespace);
		} else if (InterviewService1225.class.isAssignableFrom(service)) {
			// The deployment name passes through getRulebaseEndpointNameForDS before URL encoding,
			// so the link uses the endpoint form of the name.
			serviceURI = "/interview/soap/12.2.5/" + URLUTF8Encoder.encode(EndpointNames.getRulebaseEndpointNameForDS(deploymentName));
			name = AbstractInterviewService.makeServiceName("12.2.5", deploymentName, deploymentNamespace);
		} else if (GenericAssessService1221.class.isAssignableFrom(service)) {
			serviceURI = "/assess/soap/generic/12.2.1/" + URLUTF8Encoder.encode(EndpointNames.getRulebaseEndpointNameForDS(deploymentName));
			name = GenericAssessService1221.makeServiceName(deploymentNamespace);
		} else if (AnswerService1221.class.isAssignableFrom(service)) {
			serviceURI = "/answer/soap/12.2.1/" + URLUTF8Encoder.encode(EndpointNames.getRulebaseEndpointNameForDS(deploymentName));
			name = AbstractAnswerService.makeServiceName("12.2.1", deploymentName, deploymentNamespace);
		} else {
			throw new IllegalArgumentException("Unrecognised service: " + service.getName());
		}
		String uri = virtualContextPath + serviceURI + "?wsdl";
		return new ServiceDescription(name, uri);
	}
	
	public Collection<String> getDeployments(String deploymentNamespace) {
		// A set, so a name listed by several active deployments appears only once.
		HashSet<String> deployments = new HashSet<String>();

		// Ensure that active deployments are up to date.
		ctx.getPolicyModelManager().refresh();

		// Only deployments that have assess or interview services enabled and whose namespace
		// matches exactly are kept.
		for (RuntimeActiveDeployment deploy : ctx.getPolicyModelManager().getActiveDeployments(EnumSet.of(DeploymentService.INTERVIEW_SERVICE, DeploymentService.ASSESS_SERVICES))) {
			if (deploy.getNamespace().equals(deploymentNamespace)) {
				deployments.add(deploy.getName());
			}
		}
		
		return deployments;
	}
	
	public DeploymentInfo getServicesForDeployment(String virtualContextPath, String deploymentName, String deploymentNamespace) {
		// Keys are server, assess, answer and interview; each list holds a single description.
		HashMap<String,List<ServiceDescription>> services = new HashMap<String,List<ServiceDescription>>(3);	
		InterviewRulebase rb = null;

		// A null name means server-level services only; rb then stays null in the returned
		// DeploymentInfo.
		if (deploymentName == null) {
			ArrayList<ServiceDescription> info = new ArrayList<ServiceDescription>();
			info.add(getDescription(virtualContextPath, ServerService122.class, deploymentName, deploymentNamespace));
			services.put("server", info);
		} else {
            RuntimeActiveDeployment deployment = ctx.getPolicyModelManager().getDeploymentInfo(deploymentNamespace, deploymentName,
                    EnumSet.of(DeploymentService.ASSESS_SERVICES, DeploymentService.INTERVIEW_SERVICE));
            if (deployment == null) {
            	// A deployment that is not found, or whose policy model does not load, gives
            	// NoSuchServiceException.
            	throw new NoSuchServiceException(deploymentName);
            }
            
       		rb = ctx.getPolicyModelManager().getPolicyModel(deployment.getIdentifier(), deployment.getName());
            if (rb == null) {
            	throw new NoSuchServiceException(deploymentName);
            }
            
            if (deployment.getServices().contains(DeploymentService.ASSESS_SERVICES)) {
                ArrayList<ServiceDescription> assessInfo = new ArrayList<ServiceDescription>();
                assessInfo.add(getDescription(virtualContextPath, GenericAssessService1221.class, deploymentName, deploymentNamespace));
                services.put("assess", assessInfo);    
				
				// Answer is listed only for deployments with assess services enabled and a mapping
				// in the model, the same conditions getService checks.
				if (AbstractAnswerService.getMapping(rb) != null) {
					ArrayList<ServiceDescription> answerInfo = new ArrayList<ServiceDescription>();
					answerInfo.add(getDescription(virtualContextPath, AnswerService1221.class, deploymentName, deploymentNamespace));
					services.put("answer", answerInfo);
				}
            }
            
            if (interviewServiceEnable && deployment.getServices().contains(DeploymentService.INTERVIEW_SERVICE)) {
                ArrayList<ServiceDescription> interviewInfo = new ArrayList<ServiceDescription>();
                interviewInfo.add(getDescription(virtualContextPath, InterviewService1225.class, deploymentName, deploymentNamespace));
            	services.put("interview", interviewInfo);
            }    			
		}
		
		return new DeploymentInfo(rb, services);
	}
}
