package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.rest.RESTRegistry;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link AbstractBatchService} captures the common functionality of
 * {@link BatchService} objects, are retrieved via a {@link RESTRegistry}.
 */
public abstract class AbstractBatchService implements BatchService {

  @SuppressWarnings("unused")
  private static final Logger LOGGER = LogManager.getLogger(AbstractBatchService.class);

  /**
   * Minimum amount of time that must elapse before the cache is refreshed.
   */
  private static final long MINIMUM_CACHE_REFRESH_MILLIS = 7000;

  private long lastCacheRefreshTime = 0;

  /**
   * The {@link RESTRegistry} from which this {@link BatchService} instance was retrieved.
   */
  private final RESTRegistry registry;

  /**
   * Constructs an {@link AbstractBatchService} instance. The {@link RESTRegistry} parameter is the
   * {@link RESTRegistry} from which ABS object was retrieved.
   */
  public AbstractBatchService( RESTRegistry registry ) {
    // The registry is kept so the servlet context and policy model manager are looked up on each
    // call rather than captured once.
    this.registry = registry;
  }

  /**
   * {@inheritDoc}
   * 
   * Retrieves the DCDS servlet context from the {@link RESTRegistry} instance.
   */
  @Override
  public DSServletContext getServletContext() {
    return this.registry.getServletContext();
  }

  /**
   * @return a {@link PolicyModelManager} instance.
   */
  @Override
  public PolicyModelManager getPolicyModelManager() {
    return this.registry.getServletContext().getPolicyModelManager();
  }

  @Override
  public List<RuntimeActiveDeployment> getAllRulebaseInfos( String deploymentNamespace ) {

      // A fresh list is built per call, so callers may modify it; it is empty when no deployment
      // matches.
      List<RuntimeActiveDeployment> result = new ArrayList<>();

      // Only deployments active for the assess services are considered here.
      for ( RuntimeActiveDeployment info : getPolicyModelManager().getActiveDeployments( DeploymentService.ASSESS_SERVICES ) ) {
        // Namespaces match only by exact, case-sensitive equality.
        if ( info.getNamespace().equals( deploymentNamespace ) ) {
          result.add(info);
        }
      }

      return result;
    }

  @Override
  public RuntimeActiveDeployment getRulebaseInfo( String deploymentName, String deploymentNamespace ) {
    PolicyModelManager pmm = getPolicyModelManager();
      // The manager takes the namespace first and the name second, the reverse of this method's
      // parameters.
      return pmm.getDeploymentInfo( deploymentNamespace, deploymentName, DeploymentService.ASSESS_SERVICES );
  }
}
