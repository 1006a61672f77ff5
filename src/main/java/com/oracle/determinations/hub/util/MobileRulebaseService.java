package com.oracle.determinations.hub.util;

import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides singleton access to the Mobile rulebase as well as Velocity templates.
 */
public class MobileRulebaseService {
    private static final Logger log = LogManager.getLogger(MobileRulebaseService.class);
    
    private static MobileRulebaseService INSTANCE;
    
    private final RuntimeConfigurationProvider configurationProvider;
    private final PolicyModelManager policyManager;
    private final VelocityEngine velocityEngine;
    
    /**
     * Builds everything from ServiceLocator on first use, so ServiceLocator must already be set up
     * before any static method here is called.
     */
    private MobileRulebaseService() {
        configurationProvider = new MobileConfigurationProvider(ServiceLocator.getInstance().getRuntimeConfigurationService(), ServiceLocator.getInstance()._getRulebaseDAO());
        policyManager = new PolicyModelManager(configurationProvider);
        velocityEngine = new VelocityEngine();
        log.debug("Starting mobile cache service");
    }
    
    /**
     * Creates the single instance lazily. The method is synchronized so concurrent first callers
     * cannot build two instances. Every static accessor pays for the lock on each call.
     */
    private static synchronized MobileRulebaseService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MobileRulebaseService();
        }
        
        return INSTANCE;
    }
    
    /**
     * Gets the currently active Mobile version of the supplied deployment.
     * 
     * @param deploymentName The name of a currently active deployment.
     * 
     * @return The currently active Mobile version of the supplied deployment.
     */
    @Deprecated
    public static MobileDeployment getCurrentMobileDeployment(String deploymentName) {
        // HubRuntimeException is rethrown as an unchecked IllegalStateException, so callers need
        // not declare it.
        try {
            InterviewRulebase rb = getInstance().policyManager.getPolicyModel("", deploymentName, DeploymentService.MOBILE, true);
            return new MobileDeployment(rb,getInstance().configurationProvider);
        } catch (HubRuntimeException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Gets a specific Mobile version of a specific deployment.
     * 
     * @param deploymentName The name of a deployment.
     * @param version The version number of the deployment.
     * 
     * @return A specific Mobile version of a specific deployment.
     */
    public static MobileDeployment getMobileDeployment(String deploymentName,int version) {
        try {
            // A null identifier means the deployment or that version number was not found.
            String rulebaseIdentifier = buildRulebaseIdentifier(deploymentName, version);
            InterviewRulebase rb = null;
            if (rulebaseIdentifier != null) {
                rb = getInstance().policyManager.getPolicyModel(rulebaseIdentifier, deploymentName);
            } else {
                //Fall back to the rulebase cached under the empty identifier
                rb =  getInstance().policyManager.getPolicyModel("", deploymentName, DeploymentService.MOBILE, false);
            }
            return new MobileDeployment(rb,getInstance().configurationProvider);
        } catch (HubRuntimeException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Builds the key "name:version:dv:id" for a stored deployment version. For example, deployment
     * "Benefits", version 3 and version id 42 give "Benefits:3:dv:42". Returns null when the
     * deployment or the numbered version does not exist.
     */
    private static String buildRulebaseIdentifier(String deploymentName,int version) {
        //Find the rulebase with this name and version
        DeploymentDAO deploymentDAO = ServiceLocator.getInstance()._getDeploymentDAO();
        Deployment deployment = deploymentDAO.findDeployment(deploymentName);
        if (deployment != null) {
            DeploymentVersion deploymentVersion = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), version);
            if (deploymentVersion != null) {
                int deploymentVersionId = deploymentVersion.getId();
                String rulebaseIdentifier = deploymentName + ":" + version + ":dv:" + deploymentVersionId;
                return rulebaseIdentifier;
            }
        }
        return null;
    }
    
    /**
     * Get the currently active Mobile-enabled deployments.
     * 
     * @return The currently active Mobile-enabled deployments.
     */
    public static List<MobileDeployment> getCurrentMobileDeployments() {
        try {
            List<MobileDeployment> deployments = new ArrayList<>();
            
            // Each active Mobile deployment is loaded by its runtime identifier, so the list
            // follows getActiveDeployments order. An empty result gives an empty list, not null.
            for (RuntimeActiveDeployment info : getInstance().policyManager.getActiveDeployments(DeploymentService.MOBILE)) {
                InterviewRulebase rb = getInstance().policyManager.getPolicyModel(info.getIdentifier(), info.getName());
                deployments.add(new MobileDeployment(rb,getInstance().configurationProvider));
            }

            return deployments;
        } catch (HubRuntimeException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Get the currently active Mobile enabled deployments indexed by deployment name.
     * 
     * @return The currently active Mobile enabled deployments indexed by deployment name.
     */
    public static Map<String,MobileDeployment> getCurrentDeploymentsByName() {
        // Builds a fresh map on every call. If two deployments share a name, the one listed later
        // replaces the earlier one.
        HashMap<String,MobileDeployment> deployByName = new HashMap<>();
        
        for (MobileDeployment md : getCurrentMobileDeployments()) {
            deployByName.put(md.getName(),md);
        }
        
        return deployByName;
    }
    
    /**
     * Returns the Velocity engine for formatting.
     * @return The Velocity engine for formatting.
     */
    public static VelocityEngine getVelocityEngine() {
        return getInstance().velocityEngine;
    }
    
    /**
     * Creates an Interview session using the supplied rulebase and locale.
     * @param rb The Interview rulebase.
     * @param locale The Interview locale.
     * @return The newly created Interview session.
     */
    public static InterviewSession createSession(InterviewRulebase rb, String locale) {
        // Each session gets its own new PluginRegistry and the current runtime configuration, read
        // at call time.
        return new InterviewSession(rb,locale, new PluginRegistry(), getInstance().configurationProvider.getRuntimeConfiguration(), null, null);
    }
}
