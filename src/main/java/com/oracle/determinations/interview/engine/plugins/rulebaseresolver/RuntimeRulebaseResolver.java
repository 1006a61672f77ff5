package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RulebaseResolver plugin for the IDM Adapter/Runtime configuration. The name
 *  exposed by this interface is that of the Deployments dropCodes.
 */
public class RuntimeRulebaseResolver implements RulebaseResolverPlugin {
	
	private static final Logger log = LogManager.getLogger(RuntimeRulebaseResolver.class);

	// The version of the IDM
	private final String runtimeVersion;
	private RuntimeConfigurationProvider runtimeConfigurationProvider;
	
	/**
	 * Constructs an instance of the Rulebase Resolver Plugin for use with the IDM Runtime.
	 * 
	 * @param runtimeVersion the version of the installed runtime
	 * @param configProvider the configuration provider for rulebase information
	 */
	public RuntimeRulebaseResolver(final String runtimeVersion, final RuntimeConfigurationProvider configProvider) {
		this.runtimeVersion = runtimeVersion;
    	runtimeConfigurationProvider = configProvider;
	}

	@Override
	public void initialise() {
		log.info("initialising RuntimeRulebaseResolver for runtimeVersion " + this.runtimeVersion);
	}

    /**
     * Every lookup goes through this getter rather than the field, so an override changes the
     * provider used by all methods.
     */
    public RuntimeConfigurationProvider getConfigurationProvider() {
                return runtimeConfigurationProvider;
    }


	/**
	 * Determine if the name provides a deployment where the rulebase identified
	 * by the deployment is from a different version of the runtime than the
	 * active deployment. False is returned if there is no active deployment.
	 *
	 * @param name the name of the deployment, can be just the name or name:version.
	 * @return True if there is an active deployment
	 *          and the deployments runtime is not the current
	 *          runtime version.
	 */
	public boolean isCompatibilityDeployment(final String name){
	    // Looked up with a null runtime version. A missing activation counts as not a
	    // compatibility deployment.
	    RuntimeActiveDeployment activation = getConfigurationProvider().getDeployments().getActivationForName(name, null);

		if (activation == null) {
			return false;
		}

		// True when the activation's runtime version is not this runtime's version.
		return !VersionUtils.isVersion(activation.getRuntimeVersion(), runtimeVersion);
	}

    /**
     * Returns a unique rule base identifier for the given name. For the
     * IDM configuration plugin, the name is the droppCode of the current
     * or specified deployed version.
     *
     * @return rulebase identifier, or null if no activation is found
     * @throws RulebaseLoadingException
     *          If the given rulebase cannot be found
     */
    @Override
    public RulebaseIdentifier getIdentifier(final String name)
            throws RulebaseLoadingException {
        final RuntimeConfigurationProvider provider = getConfigurationProvider();
        long version = RuntimeRulebaseVersionUtil.versionFromIdentifier(name);
        RuntimeActiveDeployment activation;
        // -1 means the name carried no version, so the active deployment is looked up.
        if (version == -1) {
            int repeat = 0;
            // At most two lookups, with one configuration refresh between them. If both miss, null
            // is returned rather than an exception.
            while (repeat < 2) {
                activation = provider.getDeployments()
                        .getActivationForName(name, this.runtimeVersion);
                // rulebase should exist for this name
                if (activation != null) {
                    // Builds name:version: "benefits" with activation version 3 gives
                    // "benefits:3".
                    return new RulebaseIdentifier(name + ":"
                            + activation.getVersion());
                }
                if (repeat == 0) {
                    // We didn't find an activation, so reload the active
                    // deployments plus activations from the configuration
                    provider.refresh();
                }
                repeat++;
            }
            return null;
        }
        
        // An explicit version is passed through even if no such deployment exists; any failure
        // then shows up when the rulebase is loaded.
        log.debug("getIdentifier called with name:version: " + name + ", returning same without checking");
        
        // we're given an explicit name:version, so we'll just return it
        return new RulebaseIdentifier(name);
    }

    /**
     * The names we provide are deployables dropCodes.
     */
    @Override
    public RulebaseInfo getRulebaseInfo(final String name) {
        final RuntimeConfigurationProvider provider = getConfigurationProvider();
        RuntimeActiveDeployment activation =
            provider.getDeployments().getActivationForName(
                RuntimeRulebaseVersionUtil.nameFromIdentifier(name), 
                this.runtimeVersion);
        
        final long requestedVersion = RuntimeRulebaseVersionUtil.versionFromIdentifier(name);
        
        // If the version of the cached activation isn't what's request, reload
        if (activation == null || (requestedVersion != -1 && requestedVersion != activation.getVersion())) {
            // Refreshes when nothing is cached for the name, or when a specific version was asked
            // for and the cached activation has another. A bare name never forces a refresh if an
            // activation is found.
            provider.refresh();
            activation = provider
                    .getDeployments().getActivationForName(RuntimeRulebaseVersionUtil
                            .nameFromIdentifier(name), this.runtimeVersion);
        }
        // Still missing after the refresh, so null is returned, not an exception.
        if (activation == null) {
			return null;
		}
        
        return RuntimeRulebaseVersionUtil
            .getInfoFromActivation(activation);
    }

    @Override
    public RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException {
        // Always empty. This resolver hands out streams only through findRulebase.
        return new RulebaseInfoStream[0];
    }

    @Override
    public RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException {
        final RuntimeConfigurationProvider provider = getConfigurationProvider();
        ArrayList<RulebaseInfo> result = new ArrayList<>();
        for (RuntimeActiveDeployment activation
                : provider.getDeployments().getActivations()) {
            // Only activations for this runtime version are listed.
            if (VersionUtils
                    .isVersion(activation.getRuntimeVersion(), this
                            .runtimeVersion)) {
                result.add(RuntimeRulebaseVersionUtil
                    .getInfoFromActivation(activation));
            }
        }
        return result.toArray(new RulebaseInfo[result.size()]);
    }

    @Override
    public RulebaseInfoStream findRulebase(final RulebaseIdentifier identifier) {
        final RuntimeConfigurationProvider provider = getConfigurationProvider();
        try {
            // A bare name is resolved to name:version here, so the provider always gets an exact
            // version.
            final RulebaseIdentifier resolved = getIdentifier(identifier.id);
            if (resolved == null) {
                return null;
            }
            
            // split the resolved identifier into name and version
            final String name = RuntimeRulebaseVersionUtil.nameFromIdentifier(resolved.id);
            final long version = RuntimeRulebaseVersionUtil.versionFromIdentifier(resolved.id);
            //  load the rulebase source stream
            final InputStream stream = provider.loadRulebase(name,version);
            //  no rulebase available for this name and version
            if (stream == null) {
                log.info("Could not get rulebase from name=" + name +
                        " version" + version);
                return null;
            }
            
            // The returned info carries the caller's identifier and name, not the resolved ones,
            // so a bare-name request stays bare.
            final Map<String, Object> metadata = new HashMap<>();
            // Stored as int; the cast keeps only the low 32 bits of the long version.
            metadata.put("versionNum", (int) version);
            //  wrap up with metadata and return it
            return new RulebaseInfoStream(
                new RulebaseInfo(
                    identifier, RuntimeRulebaseVersionUtil.nameFromIdentifier(identifier.id),
                    (byte) 0,
                    metadata),
                    stream);
        } catch (Exception e) {
            // Any failure, including from getIdentifier or loadRulebase, is rethrown unchecked
            // with the identifier in the message.
            throw new RuntimeException("Failed to load rulebase with identifier " + identifier, e);
        }
    }

    /**
     * This resolver starts no thread, so there is nothing to stop.
     */
    @Override
    public void destroy() {
    }

	@Override
	public RulebaseResolverPlugin getInstance(final InterviewEngineRegisterArgs args) {
		// The same instance is returned for every registration and shared by the engine.
		return this;
	}

}
