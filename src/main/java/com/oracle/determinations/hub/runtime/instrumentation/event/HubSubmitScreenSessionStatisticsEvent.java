/*
 * Records the submit time of the screen a session is currently on. It does this only when the
 * submitted screen is both in the session's template and the last screen rendered. A submit that
 * fails any check is logged as a warning and changes nothing. The submit date it sets is what a
 * later render event uses to choose POST rather than GET.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.runtime.instrumentation.HubSessionStatisticsInstrumentationPlugin;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.interview.engine.instrumentation.InterviewScreenInstrumentationEvent;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This event represents a request to record the submit date
 * of the screen that has just been submitted.
 * 
 *
 */
public class HubSubmitScreenSessionStatisticsEvent extends HubSessionStatisticsEvent {
  
  final private Logger LOGGER = LogManager.getLogger(HubSubmitScreenSessionStatisticsEvent.class);
  
  /**
   * Stays null when the source event is not an InterviewScreenInstrumentationEvent.
   */
  private String screenId = null;
  
  public HubSubmitScreenSessionStatisticsEvent() {
    // do nothing
  }
    
  @Override
  public void initialise(HubSessionStatisticsInstrumentationPlugin instrumentationPlugin, SessionProductType productType, String productVersion, SessionFunctionType functionType, String functionVersion, String deploymentName, Integer deploymentVersion, InstrumentationEvent instrumentationEvent) throws HubRuntimeException {
    super.initialise(instrumentationPlugin, productType, productVersion, functionType, functionVersion, deploymentName, deploymentVersion, instrumentationEvent);  
    if (instrumentationEvent instanceof InterviewScreenInstrumentationEvent) {
      InterviewScreen screen = ((InterviewScreenInstrumentationEvent)instrumentationEvent).getInterviewScreen();
      this.screenId = screen.getTemplate().getId();
    }
  }
  
  @Override
  public void process() throws HubServiceException {
    LOGGER.debug("Handling screen submit event for existing session");
    StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    Long sessionId = getInstrumentationPlugin().getSessionId();
    // The session id is set on the plugin by a start event. Without it, no lookup is done.
    SessionStatisticsLog session = (sessionId!=null ? statisticsService._findSessionStatistics(sessionId) : null);
    if (session==null) {
      LOGGER.warn("Ignoring session screen submit event. Existing statistics ccound not be found for session: " + sessionId);
      return;
    }

    SessionStatisticsTemplate sessionTemplate = session.getTemplate();
    SessionScreenTemplate screenTemplate = sessionTemplate.getScreenTemplateByScreenGuid(this.screenId);
    // The checks run in this order so that each warning names the first reason the submit was
    // rejected: no record, unknown screen, no rendered screen, then a different screen.
    if (screenTemplate==null) {
      LOGGER.warn("Ignoring session screen submit event. Screen '" + this.screenId + "' not found in session template: " + getDeploymentName() + ":" + getDeploymentVersion());
      return;
    }

    // the submitted screen must be the last screen rendered for this session
    SessionScreenLog screen = session.getLastExistingSessionScreenLog();
    if (screen==null) {
      LOGGER.warn("Ignoring session screen submit event. No record of screen render exists for session: " + sessionId);
      return;
    }
    // A submit for any screen other than the last rendered one is ignored. This stops a submit
    // date being written against a visit that has already been closed.
    if (!screen.getGuid().equals(screenTemplate.getGuid())) {
      LOGGER.warn("Ignoring session screen submit event. Screen '" + screenTemplate.getGuid() + "' was not the last screen rendered for session: " + sessionId);
      return;
    }
    
    // A second submit of the same visit replaces the earlier submit date with this event's date.
    screen.setSubmitDate(getEventDate());
    session.addUpdatedSessionScreenLog(screen);
    session.setLastModifiedDate(getEventDate());
    
    // Saves the session's new last-modified date and the updated screen log together.
    statisticsService._updateSessionStatistics(session);
  }
  
}
