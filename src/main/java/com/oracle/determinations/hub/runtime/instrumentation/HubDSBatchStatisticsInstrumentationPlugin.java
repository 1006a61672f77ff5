/*
 * Counts prepared batch cases and records a session-start statistic for the first case of each
 * group, so a batch run is reported as one session per casesPerSession cases. The object built by
 * the no-argument constructor produces per-batch instances through getInstance. getInstance reads
 * the group size from the shared statistics logger's properties and stores the batch context and
 * service version. log then passes only case-prepared events to the inherited logEvent, which maps
 * them to a new-session statistics event.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used by Determinations Server to log session statistics for batch processing, one session per group of cases.
 * 
 */
public class HubDSBatchStatisticsInstrumentationPlugin
extends HubSessionStatisticsInstrumentationPlugin
implements BatchContextInstrumentationPlugin
{
   private static final Logger LOGGER = LogManager.getLogger( HubDSBatchStatisticsInstrumentationPlugin.class );

   private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;
   
   private static final String PRODUCT_VERSION = Version.VERSION_ID;

   private static final SessionFunctionType FUNCTION_TYPE = SessionFunctionType.BATCH;
   
   /**
    * Maps each engine event class this plugin reports to the statistics event class that logEvent
    * instantiates; only case-prepared events are mapped, to the new-session event.
    */
   private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS =
      new HashMap<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>>();

   static
   {
      LOGGABLE_EVENTS.put( BatchContextCasePreparedEvent.class, HubStartNewSessionStatisticsEvent.class );
   }

   private BatchContext batchContext = null;

   /**
    * Group size; it stays 25 until initialise replaces it with the configured value, and it must
    * be positive because log takes a modulo by it.
    */
   private int casesPerSession = 25;

   /**
    * Case-prepared events counted by this instance since initialise; each instance from
    * getInstance starts again at zero.
    */
   private int caseCount = 0;

   private String serviceVersion = null;

   public HubDSBatchStatisticsInstrumentationPlugin()
   {
      super( PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS );
   }

   public BatchContextInstrumentationPlugin getInstance( BatchContextInstrumentationRegisterArgs args )
   {
      try
      {
         LOGGER.info( "Initialising batch context plug-in" );
         HubDSBatchStatisticsInstrumentationPlugin instance = new HubDSBatchStatisticsInstrumentationPlugin();
         // Getting the statistics logger may create and initialise it first; its
         // HubRuntimeException is logged and rethrown unchecked below.
         instance.initialise( args.getBatchContext(), HubSessionStatisticsLogger.getInstance().getProperties().getBatchCasesPerSession(), args.getServiceVersion() );
         return instance;
      }
      catch( HubRuntimeException ex )
      {
         LOGGER.error( "Could not initialise " + HubSessionStatisticsLogger.class.getSimpleName() + " for new instance", ex );
         throw new RuntimeException( "Could not initialise " + HubSessionStatisticsLogger.class.getSimpleName() + " for new instance", ex );
      }
   }

   private void initialise(
      BatchContext batchContext,
      int casesPerSession,
      String serviceVerison
   )
   {
      this.batchContext = batchContext;
      this.casesPerSession = casesPerSession;
      this.caseCount = 0;
      this.serviceVersion = serviceVerison;
   }

   @Override
   public void log( Object sender, InstrumentationEvent instrumentationEvent )
   {
      if( instrumentationEvent instanceof BatchContextCasePreparedEvent )
      {
         // With casesPerSession 25, counts 1, 26 and 51 pass the check below (remainders 0 of 0,
         // 25 and 50), so cases 1 to 25 fall in the first session and case 26 opens the second.
         caseCount++;
         // start a new session on the first case and on every casesPerSession cases after it
         if( ( caseCount - 1 ) % casesPerSession == 0 )
         {
            // The rulebase is read from the batch context when the event arrives; logEvent records
            // nothing if it is null.
            logEvent( FUNCTION_TYPE, serviceVersion, batchContext.getInterviewRulebase(), instrumentationEvent );
         }
      }
   }
}
