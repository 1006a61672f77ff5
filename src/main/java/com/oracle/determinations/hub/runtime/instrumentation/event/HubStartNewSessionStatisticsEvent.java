package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.RuntimeAuthenticatorServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This event represents a request to initialise session statistics
 * for a new session.
 * 
 *
 */
public class HubStartNewSessionStatisticsEvent extends HubSessionStatisticsEvent {
  
  final private static Logger LOGGER = LogManager.getLogger(HubStartNewSessionStatisticsEvent.class);
  
  public HubStartNewSessionStatisticsEvent() {
    // do nothing
  }
  
  @Override
  public void process() throws HubServiceException {
    LOGGER.debug("Initialising statistics for new session");
    // Stores the new statistics id on the plugin. Later events look it up there and are ignored if
    // this never ran; a restore replaces any earlier id.
    // The statistics are kept per deployment version, found by the deployment's name and version
    // number; a deployment the hub does not know gets none. A session starts anonymous.
    Integer deploymentVersionId = RuntimeAuthenticatorServlet.tryGetDeploymentVersionFromIdentifier(getDeploymentName() + ":" + getDeploymentVersion());
    if (deploymentVersionId != null)
      getInstrumentationPlugin().setSessionId(ServiceLocator.getInstance().getStatisticsService()._initialiseSessionStatistics(deploymentVersionId, getProductType(), getProductVersion(), getFunctionType(), getFunctionVersion(), StatisticsAuthRole.ANONYMOUS, getEventDate()));
  }

}
