/*
 * Adds a screen visit to a session's statistics each time a screen is displayed. The screen's id
 * comes from the source event and is matched against the session's statistics template. The
 * previous visit is closed with an exit transition and a new visit is opened with the matching
 * entry transition. The session is then marked completed if the screen is a stop action, and all
 * changes are saved in one update call.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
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
 * This event represents a request to update the session statistics
 * with details of the screen that has just been displayed.
 * 
 *
 */
public class HubRenderScreenSessionStatisticsEvent extends HubSessionStatisticsEvent {
  
  final private static Logger LOGGER = LogManager.getLogger(HubRenderScreenSessionStatisticsEvent.class);
  
  /**
   * Stays null when the source event is not an InterviewScreenInstrumentationEvent.
   */
  private String screenId = null;
  
  public HubRenderScreenSessionStatisticsEvent() {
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
    LOGGER.debug("Handling session screen render event");
    StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    Long sessionId = getInstrumentationPlugin().getSessionId();
    SessionStatisticsLog session = (sessionId!=null ? statisticsService._findSessionStatistics(sessionId) : null);
    if (session==null) {
      LOGGER.warn("Ignoring session screen submit event. Existing statistics could not be found for session: " + sessionId);
      return;
    }

    SessionStatisticsTemplate sessionTemplate = session.getTemplate();
    SessionScreenTemplate screenTemplate = sessionTemplate.getScreenTemplateByScreenGuid(this.screenId);
    // A screen that is not in the session's template is not logged at all, and no change to the
    // record is saved.
    if (screenTemplate==null) {
      LOGGER.warn("Ignoring session screen render event. Screen '" + this.screenId + "' not found in session template: " + getDeploymentName() + ":" + getDeploymentVersion());
      return;
    }

    SessionScreenLog previousScreen = session.getLastExistingSessionScreenLog();
    // The three branches below share one pattern: the previous visit's exit transition matches the
    // new visit's entry transition. The new visit is built with the count of logs that existed
    // before it was added. With three earlier visits, for example, it is built with 3.
    if (previousScreen==null) {
      // This is the first screen of the interview so we simply populate the template details
      SessionScreenLog firstScreen = new SessionScreenLog(screenTemplate.getGuid(), screenTemplate.getOrder(), screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
      firstScreen.setEntryDate(getEventDate());
      firstScreen.setEntryTransition(SessionScreenTransitionType.POST);
      firstScreen.setSubmitDate(null);
      firstScreen.setExitDate(null);
      firstScreen.setExitTransition(SessionScreenTransitionType.NONE);
      
      session.addNewSessionScreenLog(firstScreen);
    } else if (previousScreen.getGuid().equals(screenTemplate.getGuid())) {
      // This is the same screen so we treat this as screen repost
      // update the previous screen visit to indicate that is was repost
      previousScreen.setExitDate(getEventDate());
      previousScreen.setExitTransition(SessionScreenTransitionType.REPOST);
      session.addUpdatedSessionScreenLog(previousScreen);
      
      // add new screen log for this visit
      SessionScreenLog repostScreen = new SessionScreenLog(screenTemplate.getGuid(), screenTemplate.getOrder(), screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
      repostScreen.setEntryDate(getEventDate());
      repostScreen.setEntryTransition(SessionScreenTransitionType.REPOST);
      repostScreen.setSubmitDate(null);
      repostScreen.setExitDate(null);
      repostScreen.setExitTransition(SessionScreenTransitionType.NONE);
      
      session.addNewSessionScreenLog(repostScreen);
    } else {
      // Determine if this is a 'POST' or 'GET' transition based on whether the previous screen was submitted
      SessionScreenTransitionType transitionType = ((previousScreen.hasSubmitDate()) ? SessionScreenTransitionType.POST : SessionScreenTransitionType.GET);

      // update the previous screen visit with the exit transition
      previousScreen.setExitDate(getEventDate());
      previousScreen.setExitTransition(transitionType);
      session.addUpdatedSessionScreenLog(previousScreen);
      
      // add new screen log for this visit
      SessionScreenLog nextScreen = new SessionScreenLog(screenTemplate.getGuid(), screenTemplate.getOrder(), screenTemplate.getAction(), session.getExistingSessionScreenLogCount());
      nextScreen.setEntryDate(getEventDate());
      nextScreen.setEntryTransition(transitionType);
      nextScreen.setSubmitDate(null);
      nextScreen.setExitDate(null);
      nextScreen.setExitTransition(SessionScreenTransitionType.NONE);
      
      session.addNewSessionScreenLog(nextScreen);     
    }
    // Once a session is marked completed it stays completed. Otherwise it becomes completed the
    // first time a rendered screen is a stop action.
    if (!session.isCompleted()) {
      session.setCompleted(screenTemplate.isStopAction());
    }
    session.setLastModifiedDate(getEventDate());
    
    // Saves the session together with the logs added through addNewSessionScreenLog and
    // addUpdatedSessionScreenLog above.
    statisticsService._updateSessionStatistics(session);
  }
}
