/*
 * Reports each Assess or Answer service request as the start of a new statistics session. The
 * plugin adds no fields beyond the inherited ones; getInstance simply returns a fresh instance.
 * log takes the function type from the event's class, and the service version and rulebase from
 * the event itself, before handing off to the inherited logEvent.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessRequestEvent;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessRequestEvent;
import com.oracle.determinations.server.instrumentation.ServiceInstrumentationEvent;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationRegisterArgs;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used by Determinations Server to log session statistics for Assess and Answer service requests.
 * 
 */
public class HubDSServiceStatisticsInstrumentationPlugin
extends HubSessionStatisticsInstrumentationPlugin
implements DSServletInstrumentationPlugin
{
   private static final Logger LOGGER = LogManager.getLogger( HubDSServiceStatisticsInstrumentationPlugin.class );

   private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;

   private static final String PRODUCT_VERSION = Version.VERSION_ID;

   /**
    * Both request types map to the same new-session event; the request kind is told apart by the
    * function type instead.
    */
   private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS =
      new HashMap<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>>();

   static
   {
      LOGGABLE_EVENTS.put( AssessServiceProcessRequestEvent.class, HubStartNewSessionStatisticsEvent.class );
      LOGGABLE_EVENTS.put( AnswerServiceProcessRequestEvent.class, HubStartNewSessionStatisticsEvent.class );
   }

   /**
    * Keyed by the same exact classes as LOGGABLE_EVENTS; a class without an entry here would reach
    * logEvent with a null function type.
    */
   private static final Map<Class<? extends InstrumentationEvent>, SessionFunctionType> PRODUCT_FUNCTIONS_BY_EVENT_CLASS =
      new HashMap<Class<? extends InstrumentationEvent>, SessionFunctionType>();
   
   static
   {
      PRODUCT_FUNCTIONS_BY_EVENT_CLASS.put( AssessServiceProcessRequestEvent.class, SessionFunctionType.ASSESS );
      PRODUCT_FUNCTIONS_BY_EVENT_CLASS.put( AnswerServiceProcessRequestEvent.class, SessionFunctionType.ANSWER );
   }

   public HubDSServiceStatisticsInstrumentationPlugin()
   {
      super( PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS );
   }

   /**
    * Return new instance of a service statistics instrumentation plugin.
    * 
    */
   public DSServletInstrumentationPlugin getInstance( DSServletInstrumentationRegisterArgs args )
   {
      LOGGER.info( "Initialising DSServlet plug-in" );
      // A new object per registration, so each has its own inherited session id.
      HubDSServiceStatisticsInstrumentationPlugin instance = new HubDSServiceStatisticsInstrumentationPlugin();
      return instance;
   }

   
   @Override
   public void log( Object sender, InstrumentationEvent instrumentationEvent )
   {
      // The instanceof check guards the cast below; events that are not service events are
      // ignored.
      if( instrumentationEvent instanceof ServiceInstrumentationEvent )
      {
         // The lookup uses the exact runtime class, so a subclass of either request event gets
         // null here and also has no entry in LOGGABLE_EVENTS, so logEvent skips it.
         SessionFunctionType functionType = PRODUCT_FUNCTIONS_BY_EVENT_CLASS.get( instrumentationEvent.getClass() );
         ServiceInstrumentationEvent serviceEvent = (ServiceInstrumentationEvent)instrumentationEvent;
         logEvent( functionType, serviceEvent.getServiceVersion(), serviceEvent.getRulebase(), instrumentationEvent );
      }
   }
}
