/*
 * Records the first successful authorisation against an existing statistics record. The record is
 * found through the session id that an earlier start event stored on the plugin. The auth id is
 * salted and MD5-hashed, and the hash is written to the session record and to every screen log
 * already recorded. A single update call then saves all of these changes.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.runtime.instrumentation.HubSessionStatisticsInstrumentationPlugin;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.interview.engine.instrumentation.InterviewAuthorisationEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This event represents a request to update the session statistics
 * upon successful authorisation.
 * 
 *
 */
public class HubAuthoriseSessionStatisticsEvent extends HubSessionStatisticsEvent {
  
  final private static Logger LOGGER = LogManager.getLogger(HubAuthoriseSessionStatisticsEvent.class);
  
  private static final String AUTH_ID_SALT = "AUTH_ID_SALT_PLACEHOLDER";
  
  /**
   * Stays null when the source event is not an InterviewAuthorisationEvent, and in that case
   * process changes nothing.
   */
  private String authId = null;
  
  public HubAuthoriseSessionStatisticsEvent() {
    // do nothing
  }
      
  @Override
  public void initialise(HubSessionStatisticsInstrumentationPlugin instrumentationPlugin, SessionProductType productName, String productVersion, SessionFunctionType productFunction, String functionVersion, String deploymentName, Integer deploymentVersion, InstrumentationEvent instrumentationEvent) throws HubRuntimeException {
    super.initialise(instrumentationPlugin, productName, productVersion, productFunction, functionVersion, deploymentName, deploymentVersion, instrumentationEvent);
    // Any other event type is accepted without error and leaves authId unset.
    if (instrumentationEvent instanceof InterviewAuthorisationEvent) {
      this.authId = ((InterviewAuthorisationEvent)instrumentationEvent).getAuthId();
    }
  }
  
  @Override
  public void process() throws HubServiceException {
    LOGGER.debug("Authenticating session");
    StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();
    Long sessionId = getInstrumentationPlugin().getSessionId();
    // A null session id means no start event has stored one on the plugin, so there is no record
    // to look up.
    SessionStatisticsLog session = (sessionId!=null ? statisticsService._findSessionStatistics(sessionId) : null);
    if (session==null) {
      LOGGER.warn("Ignoring session authentication event. Existing session statistics could not be found for session: " + sessionId);
      return;
    }

    // update the auth id for the session only if the session is not already authenticated
    if ((!session.hasAuthId()) && this.authId!=null && this.authId.length()>0) {
      try {
        // A fixed salt is prepended before hashing, so the same raw auth id always gives the same
        // bytes.
        byte[] hashedAuthId = EncoderFactory.getMDEncoder("MD5").encodeToBytes(AUTH_ID_SALT + this.authId);
        session.setAuthId(hashedAuthId);
        session.setLastModifiedDate(getEventDate());
        // Screen logs recorded before authorisation are stamped with the hash as well. Each one is
        // marked as updated so the update call below saves it.
        for (SessionScreenLog screen : session.getExistingSessionScreenLogs()) {
          screen.setAuthId(hashedAuthId);
          session.addUpdatedSessionScreenLog(screen);
        }
        statisticsService._updateSessionStatistics(session);
      } catch (HubEncodingException ex) {
        String message = "Encoding error encountered while logging autentication event";
        LOGGER.error(message, ex);
        throw new HubServiceException(message, ex);
      }
    }
  }
}
