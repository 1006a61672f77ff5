package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class to manage the retrieval of active deployments and rulebases
 * known to the current runtime configuration provider.
 *
 */
public final class PolicyModelManager {
	/**
	 * Keyed by policy model identifier. Soft references let the JVM reclaim loaded rulebases under
	 * memory pressure, so a cached entry may be empty and must be reloaded. Only read or changed
	 * inside the synchronized getPolicyModel(identifier, deploymentName).
	 */
	private final Map<String, SoftReference<InterviewRulebase>> rulebaseCache = new HashMap<>();

	/**
	 * An object used to provide deployment configurations
	 */
	private final RuntimeConfigurationProvider configProvider;

	/**
	 * The active debugging rulebase
	 */
	private InterviewRulebase debuggingRulebase = null;
	
	public PolicyModelManager(RuntimeConfigurationProvider configProvider) {
		this.configProvider = configProvider;
	}
	
	public List<RuntimeActiveDeployment> getActiveDeployments(DeploymentService service) {
		return getActiveDeployments(EnumSet.of(service));
	}
	
	public void refresh() {
		this.configProvider.refresh();
	}
	
	/**
	 * Retrieves the list of currently active deployments
	 * @param services The services that must be offered by the deployment
	 * @return The list of matching deployments
	 */
	public List<RuntimeActiveDeployment> getActiveDeployments(EnumSet<DeploymentService> services) {
		List<RuntimeActiveDeployment> deployments = new ArrayList<RuntimeActiveDeployment>();
		for(RuntimeActiveDeployment d: this.configProvider.getDeployments().getActivations()) {
			for(DeploymentService s: d.getServices()) {
				if(services.contains(s)) {
					deployments.add(d);
					break;
				}
			}
		}
		return deployments;
	}
	
	/**
	 * Retrieve information on a specific deployment
	 * @param namespace The namespace the desired deployment exists in
	 * @param deploymentName The name of the deployment to find
	 * @param service The service that the model must offer
	 * @return The desired information or null if the model cannot be found
	 */
	public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, DeploymentService service) {
		return getDeploymentInfo(namespace, deploymentName, EnumSet.of(service));
	}
	
	/**
	 * Retrieve information on a specific deployment
	 * @param namespace The namespace the desired deployment exists in
	 * @param deploymentName The name of the deployment to find
	 * @param services A list of services that the model must offer
	 * @return The desired information or null if the model cannot be found
	 */
	public RuntimeActiveDeployment getDeploymentInfo(String namespace, String deploymentName, EnumSet<DeploymentService> services) {
		// At most two lookups. The configuration is refreshed once, only after the first miss, so
		// a newly activated deployment can be found without refreshing on every call.
		for(int retryCount=0; retryCount < 2; retryCount++) {
			RuntimeActiveDeployment info = this.configProvider.getDeployments().getDeployment(deploymentName, namespace);
			if(info != null) {
				// A match on any one of the requested services is enough, not all of them.
				for(DeploymentService s: services) {
					if(info.getServices().contains(s)) {
						return info;
					}
				}
			}
			// The provider is not refreshed again after the second miss, so a miss costs at most
			// one refresh.
			if(retryCount == 0) {
				this.configProvider.refresh();
			}
		}
		return null;
	}
	
	/**
	 * Retrieve the deployment offering the desired feature through a named data service endpoint
	 * @param namespace The namespace the desired deployment exists in
	 * @param dsEndpointName The data service endpoint name to find
	 * @param services A list of services that the model must offer
	 * @return The desired information or null if the model cannot be found or if has no defined data service endpoint
	 */
	public RuntimeActiveDeployment getDeploymentInfoForDsEndpoint(String namespace, String dsEndpointName, EnumSet<DeploymentService> services) {
		// A null deployment name means the endpoint maps to no deployment, so null is returned
		// without any lookup or refresh.
		String deployName = this.configProvider.getDeployments().lookupDSDeploymentName(dsEndpointName);
		if(deployName != null) {
			return getDeploymentInfo(namespace, deployName, services);
		}
		return null;
	}
	
	
	/**
	 * Retrieves the policy model for the desired deployment
	 * @param namespace The namespace the desired deployment exists in
	 * @param deploymentName The deployment name to retrieve
	 * @param service The service the deployment provides
	 * @param refreshIfNotFound Forces a configuration refresh if the model cannot be found
	 * @return The retrieved policy model
	 */
	public InterviewRulebase getPolicyModel(String namespace, String deploymentName, DeploymentService service, boolean refreshIfNotFound) {
		return getPolicyModel(namespace, deploymentName, EnumSet.of(service), refreshIfNotFound);
	}
	
	/**
	 * Retrieves the policy model for the desired deployment
	 * @param namespace The namespace the desired deployment exists in
	 * @param deploymentName The deployment name to retrieve
	 * @param services The required services the deployment must provide
	 * @param refreshIfNotFound Forces a configuration refresh if the model cannot be found
	 * @return The retrieved policy model
	 */
	public InterviewRulebase getPolicyModel(String namespace, String deploymentName, EnumSet<DeploymentService> services, boolean refreshIfNotFound) {
		// Deployment names are compared without regard to case, but namespaces must match exactly.
		String name = deploymentName.toLowerCase();
		// The debugging model takes precedence over any active deployment. It is matched by
		// exact-case name only, with no namespace or service check.
		if(this.debuggingRulebase != null && this.debuggingRulebase.getName().equals(deploymentName)) {
			return this.debuggingRulebase;
		}
		for(int retryCount=0; retryCount < 2; retryCount++) {
			for(RuntimeActiveDeployment d: this.getActiveDeployments(services)) {
				if(d.getName().toLowerCase().equals(name) && d.getNamespace().equals(namespace)) {
					return this.getPolicyModel(d.getIdentifier(), d.getName());
				}
			}
			// Without refreshIfNotFound a miss ends after one pass and no refresh happens.
			if(refreshIfNotFound == false) {
				break;
			}
			if(retryCount == 0) {
				this.configProvider.refresh();
			}
		}
		// Reached after one pass, or after two passes with one refresh between them, with no
		// matching deployment.
		throw new RulebaseNotFoundException(namespace, deploymentName, services);
	}
	
	/**
	 * Retrieves a specific policy model based on the identifier
	 * @param identifier The identifier of the policy model to retrieve
	 * @param deploymentName The name of the model
	 * @return The policy model
	 */
	public synchronized InterviewRulebase getPolicyModel(String identifier, String deploymentName) {
		SoftReference<InterviewRulebase> ref = this.rulebaseCache.get(identifier);
		// A cleared reference means the model was collected. All other cleared entries are purged
		// at the same time, so the map does not keep dead keys. The purge runs only when the
		// requested entry was found cleared.
		if(ref != null) {
			InterviewRulebase cached = ref.get();
			if(cached != null) {
				return cached;
			}
			Iterator<Map.Entry<String, SoftReference<InterviewRulebase>>> itr = this.rulebaseCache.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry<String, SoftReference<InterviewRulebase>> entry = itr.next();
				if(entry.getValue().get() == null) {
					itr.remove();
				}
			}
		}
		
		// The stream is closed once the rulebase is built, so the constructor must fully read it.
		// Any failure, including runtime exceptions from the provider or the parser, surfaces as
		// RulebaseLoadingException, and nothing is cached.
		try(InputStream rbStream = this.configProvider.loadPolicyModel(identifier)) {
			InterviewRulebase rb =  new InterviewRulebase(identifier, deploymentName, rbStream);
			this.rulebaseCache.put(identifier, new SoftReference<InterviewRulebase>(rb));
			return rb;
		} catch (Exception ex) {
			throw new RulebaseLoadingException(ex);
		}
	}
	
	/**
	 * Sets the current policy model used for debugging
	 * @param debuggingRulebase The model to use, or a null value to disable use of a master debugging model
	 */
	public void setDebuggingRulebase(InterviewRulebase debuggingRulebase) {
		this.debuggingRulebase = debuggingRulebase;
	}
}
