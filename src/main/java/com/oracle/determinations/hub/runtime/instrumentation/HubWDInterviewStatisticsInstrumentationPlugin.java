/*
 * Records interview session statistics for the web determinations server. Each interview session
 * gets its own copy of the plugin, bound to that session's context. When an event arrives while
 * the session is active, the plugin works out which interview version applies and passes the event
 * to the superclass's logEvent. The class-level map tells the superclass which statistics event
 * class to use for each interview event class.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubAuthoriseSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubRenderScreenSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSubmitScreenSessionStatisticsEvent;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRenderScreenEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRestoreSessionEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSessionAuthorisedEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextStartNewSessionEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSubmitScreenEvent;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.common.plugins.instrumentation.SessionContextInstrumentationPlugin;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is WD server implementation of the hub session statistics logging class.
 * 
 */
public class HubWDInterviewStatisticsInstrumentationPlugin extends HubSessionStatisticsInstrumentationPlugin implements SessionContextInstrumentationPlugin {

  final private static Logger LOGGER = LogManager.getLogger(HubWDInterviewStatisticsInstrumentationPlugin.class);

  final private static SessionProductType PRODUCT_TYPE = SessionProductType.WEB_DETERMINATIONS;
  private static final String PRODUCT_VERSION = Version.VERSION_ID;
  /**
   * Maps each interview event class to the statistics event class the superclass builds for it. A
   * restored session uses the same start event as a new one, so it is given a fresh statistics
   * record too. Event classes not listed here have no statistics event.
   */
  private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS = new HashMap<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>>();
  static {
    LOGGABLE_EVENTS.put(SessionContextStartNewSessionEvent.class,HubStartNewSessionStatisticsEvent.class);
    LOGGABLE_EVENTS.put(SessionContextRestoreSessionEvent.class,HubStartNewSessionStatisticsEvent.class);
    LOGGABLE_EVENTS.put(SessionContextSessionAuthorisedEvent.class,HubAuthoriseSessionStatisticsEvent.class);
    LOGGABLE_EVENTS.put(SessionContextRenderScreenEvent.class,HubRenderScreenSessionStatisticsEvent.class);
    LOGGABLE_EVENTS.put(SessionContextSubmitScreenEvent.class,HubSubmitScreenSessionStatisticsEvent.class);
  }

  /**
   * Stays null until initialise runs. Only instances made through getInstance ever have it set.
   */
  private SessionContext context = null;

  public HubWDInterviewStatisticsInstrumentationPlugin() {
    super(PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS);
  }

  /**
   * Builds a new plugin for each registered session instead of returning this one. That way each
   * session's context is held by its own instance.
   */
  public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args) {
    LOGGER.info("Initialising platform session plug-in");

    HubWDInterviewStatisticsInstrumentationPlugin instance = new HubWDInterviewStatisticsInstrumentationPlugin();
    instance.initialise(args.getContext());

    return instance;
  }

  private void initialise(SessionContext context) {
    this.context = context;
  }

  @Override
  public void log(Object sender, InstrumentationEvent instrumentationEvent) {
    // Events that arrive while the context has no active session are dropped without logging. This
    // also means getInterviewSession is only called when a session exists.
    if (context.hasActiveSession()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Handling instrumentation event: " + instrumentationEvent.getClass().getName());
      }
      SessionFunctionType functionType = SessionFunctionType.INTERVIEW;
      InterviewRulebase rulebase = context.getInterviewSession().getRulebase();
      String functionVersion;
      // Chooses the version string from the interview's form and how it is hosted. A rulebase that
      // does not use JSON interviews gives "11.0". A JSON interview in an embedded local context
      // gives "12.2.7" only when the deprecated API version is exactly that string, and "12.2.11"
      // otherwise, including when it is null. Any other JSON interview gives "12.2.5". For
      // example, an embedded session whose deprecated API version is "12.2.9" is logged as
      // "12.2.11".
      if (!rulebase.useJSONInterview()) {
        functionVersion = "11.0";
      } else {
        if (context instanceof LocalSessionContext && ((LocalSessionContext)context).isEmbeddedInterview()) {
          if ("12.2.7".equals(((LocalSessionContext)context).getDeprecatedAPIVersion())) {
            functionVersion = "12.2.7";
          } else {
            functionVersion = "12.2.11";
          }
        } else {
          functionVersion = "12.2.5";
        }
      }
      logEvent(functionType, functionVersion, rulebase, instrumentationEvent);
    }
  }
}
