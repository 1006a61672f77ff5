/*
 * Looks up rulebase deployments for the runtime through DAOs taken from a JDBC strategy when the
 * service is built. Lookups that take a runtime type first pass it to checkRuntimeType, which
 * accepts only the any, web-service and interview constants and throws for anything else. The
 * compatibility-deployment lookup goes through a memcached DAO obtained from the service locator.
 * It tries the cache first, falls back to the database on a miss or any failure, and writes the
 * database result back to the cache when caching is enabled.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.EndpointMap;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Implementation for {@link PolicyModelService}
 * </p>
 */
public class PolicyModelServiceImpl implements PolicyModelService {

    private static final Logger log = LogManager.getLogger(PolicyModelServiceImpl.class);

    private final RulebaseDAO rulebaseDAO;

    private final DeploymentDAO deploymentDAO;

    private final HubCollectionDAO hubCollectionDAO;

    private final MemcachedDAO memcachedDAO;

    /**
     * The DAOs come from the given strategy, while the memcached DAO comes from the ServiceLocator
     * singleton, so building this service depends on the locator's instance as well as the
     * strategy.
     */
    public PolicyModelServiceImpl(JDBCStrategy strategy) {
        rulebaseDAO = strategy.getRulebaseDAO();
        deploymentDAO = strategy.getDeploymentDAO();
        hubCollectionDAO = strategy.getHubCollectionDAO();

        memcachedDAO = ServiceLocator.getInstance().getMemcachedDAO();
    }

    public RulebaseData getDeployedInterviewByProjectName(String projectName, int runtimeType,
            boolean includeData) throws HubRuntimeException {
        // Validation runs before any database access, so an unsupported runtime type throws
        // without querying.
        checkRuntimeType(runtimeType);
        // The found rulebase is then dropped when it is not active for the requested runtime.
        // Web-service requests need assess services, interview service or embed JS activation, and
        // interview requests need interview or chat service activation. RUNTIME_ANY keeps whatever
        // was found, and a null result stays null.
        RulebaseData data = rulebaseDAO.getActivatedRulebaseByDeploymentName(projectName, includeData);

        //this is a little odd, since we are only testing if it is activated for a different service (AS or Interview), but the RulebaseData does not have
        // this information encoded into it, so we go by the query type which was passed to us.
        if ( runtimeType == RUNTIME_WEB_SERVICE && data!=null && !data.isActiveForAssessServices() && !data.isActiveForInterviewService() && !data.isActivatedForEmbedJS()) {
            data = null;
        } else if (runtimeType == RUNTIME_INTERVIEW && data!=null && !data.isActivatedForInterview() && !data.isActivatedForChatService()) {
            data = null;
        }

        return data;
    }

    public RulebaseData getDeployableInterviewByProjectNameVersion(String projectName, int version,
            int runtimeType, boolean includeData) throws HubRuntimeException {
        checkRuntimeType(runtimeType);
        // The runtime type is only validated here. The result is whatever the DAO reports as
        // activatable for that project and version.
        RulebaseData data = rulebaseDAO.getRulebaseVersionIfActivatable(projectName, version);

        return data;
    }

    public List<RulebaseData> getAllDeployed(int runtimeType, boolean includeData)
            throws HubRuntimeException {
        checkRuntimeType(runtimeType);
        // RUNTIME_ANY turns on both flags, and each specific type turns on just its own. For
        // example, RUNTIME_INTERVIEW gives includeWebservice false and includeInterview true.
        boolean includeWebservice = (runtimeType == RUNTIME_ANY || runtimeType == RUNTIME_WEB_SERVICE);
        boolean includeInterview = (runtimeType == RUNTIME_ANY || runtimeType == RUNTIME_INTERVIEW);

        List<RulebaseData> activatedRulebases = rulebaseDAO.getActivatedRulebases(includeWebservice,
                includeInterview, includeData);
        return activatedRulebases;
    }

    private static void checkRuntimeType(int type) throws HubServiceException {
        if (type != RUNTIME_ANY && type != RUNTIME_WEB_SERVICE && type != RUNTIME_INTERVIEW) {
            throw new HubServiceException("Invalid runtimetype " + type);
        }
    }

    public EndpointMap getCompatibilityDeployments() throws HubRuntimeException {
        EndpointMap compatDeployments = null;

        if(memcachedDAO.isEnabled()) {
            log.debug("Getting all versions from memcached");
            try {
                compatDeployments = memcachedDAO.getCompatibilityDeployments();
            }
            catch (Throwable e) {
                // This is an error as we are not catching any specific exceptions from the client
                // All we do in this case then is carry on as if we cannot currently use memcached
                // All subsequent calls will be made regardless
                log.error("Error getting deployments from memcached - " + e.getMessage(), e);
            }
        }

        // A null value here covers three cases: caching disabled, a cache miss, or a cache error.
        // Each case reads the activated compatibility deployment names from the database.
        if (compatDeployments == null) {
            log.debug("Getting all versions from database");
            Set<String> rulebaseNames = deploymentDAO.getAllActivatedCompatibilityDeployments();

            // The database names are wrapped in an EndpointMap, and that map is both cached and
            // returned.
            compatDeployments = new EndpointMap(rulebaseNames);

            if(memcachedDAO.isEnabled()) {
                log.debug("setting versions to memcached");
                try {
                    memcachedDAO.setCompatibilityDeployments(compatDeployments);
                }
                catch (Throwable e) {
                    // A failed cache write is only logged, and the freshly built map is still
                    // returned, so the next call reads the database again.
                    log.error("Error setting deployments to memcached - " + e.getMessage(), e);
                }
            }
        }
        return compatDeployments;
    }

    public boolean isCachingEnabled() {
        // Reports the memcached DAO's enabled flag directly, so it matches the flag the lookup
        // above checks on each call.
        return memcachedDAO.isEnabled();
    }
}
