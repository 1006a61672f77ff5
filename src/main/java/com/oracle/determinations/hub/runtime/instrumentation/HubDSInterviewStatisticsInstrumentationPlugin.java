/*
 * Reports interview activity as session statistics: starting a session, rendering a screen and
 * submitting a screen each map to their own statistics event class. The no-argument constructor
 * builds an object with no context that serves only to call getInstance. getInstance creates an
 * instance bound to the interview context and service version from its arguments. log forwards
 * each event to the inherited logEvent only while that context has an interview session, and
 * logEvent drops any event class not in the mapping.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubRenderScreenSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSubmitScreenSessionStatisticsEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextStartNewSessionEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.services.interview.InterviewContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used by Determinations Server to log session statistics for interview sessions.
 * 
 */
public class HubDSInterviewStatisticsInstrumentationPlugin
extends HubSessionStatisticsInstrumentationPlugin
implements InterviewContextInstrumentationPlugin
{
   private static final Logger LOGGER = LogManager.getLogger( HubDSInterviewStatisticsInstrumentationPlugin.class );
   
   private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;
   
   private static final SessionFunctionType FUNCTION_TYPE = SessionFunctionType.INTERVIEW;
   
   private static final String PRODUCT_VERSION = Version.VERSION_ID;
   
   /**
    * Null on the object from the no-argument constructor; log dereferences it, so only instances
    * with a context may receive events.
    */
   private final InterviewContext context;

   private final String serviceVersion;

   /**
    * Three interview event types map to three different statistics event types; any other event
    * class has no entry and logEvent does nothing with it.
    */
   private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS =
      new HashMap<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>>();

   static
   {
      LOGGABLE_EVENTS.put( InterviewContextStartNewSessionEvent.class, HubStartNewSessionStatisticsEvent.class );
      LOGGABLE_EVENTS.put( InterviewContextRenderScreenEvent.class, HubRenderScreenSessionStatisticsEvent.class );
      LOGGABLE_EVENTS.put( InterviewContextSubmitScreenEvent.class, HubSubmitScreenSessionStatisticsEvent.class );
   }

   public HubDSInterviewStatisticsInstrumentationPlugin()
   {
      super( PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS );
      // With no context, this object is only suitable for calling getInstance, since log needs a
      // context.
      this.context = null;
      this.serviceVersion = null;
   }

   public HubDSInterviewStatisticsInstrumentationPlugin( InterviewContext context, String serviceVersion )
   {
      super( PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS );
      this.context = context;
      this.serviceVersion = serviceVersion;
   }

   @Override
   public InterviewContextInstrumentationPlugin getInstance( InterviewContextInstrumentationRegisterArgs args )
   {
      LOGGER.info( "Initialising interview context plug-in" );
      // Each call returns a new plugin bound to the caller's interview context, capturing the
      // context and service version once from the arguments.
      return new HubDSInterviewStatisticsInstrumentationPlugin( args.getInterviewContext(), args.getServiceVersion() );
   }

   @Override
   public void log( Object sender, InstrumentationEvent instrumentationEvent )
   {
      // Events that arrive while the context has no interview session are skipped rather than
      // logged.
      if( context.getInterviewSession() != null )
      {
         if( LOGGER.isDebugEnabled() )
         {
            // Guarded so the class-name message is only built when debug output is on.
            LOGGER.debug( "Handling instrumentation event: " + instrumentationEvent.getClass().getName() );
         }
         // The rulebase is read from the context at each event, so a null rulebase leaves the
         // event unlogged inside logEvent.
         logEvent( FUNCTION_TYPE, serviceVersion, context.getInterviewRulebase(), instrumentationEvent );
      }
   }
}
