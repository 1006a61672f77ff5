/*
 * Shared base for the statistics plugins: it turns an engine instrumentation event into a session
 * statistics event and hands it to the shared HubSessionStatisticsLogger. Subclasses supply the
 * product type, the version and a map from engine event classes to statistics event classes.
 * logEvent looks up the event's exact class and creates the statistics event reflectively. It then
 * initialises the event with this plugin and the product, function and rulebase details before
 * passing it to the logger. sessionId is read and written only through the synchronized accessors,
 * and each statistics event receives this plugin during initialise.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class which implements an instrumentation plugin for session statistics logging.
 * 
 */
public abstract class HubSessionStatisticsInstrumentationPlugin
implements InstrumentationPlugin
{
   private static final Logger LOGGER = LogManager.getLogger( HubSessionStatisticsInstrumentationPlugin.class );

   private final SessionProductType productType;

   private final String productVersion;

   /**
    * Kept by reference; the subclasses pass static maps that their static blocks fill before any
    * instance exists.
    */
   private final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> loggableEventClassMap;

   /**
    * Null until setSessionId is called; held separately by each plugin instance.
    */
   private Long sessionId = null;

   protected HubSessionStatisticsInstrumentationPlugin(
      SessionProductType productType,
      String productVersion,
      Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> loggableEventClassMap
   )
   {
      this.productType = productType;
      this.productVersion = productVersion;
      this.loggableEventClassMap = loggableEventClassMap;
   }

   /**
    * Return the session ID associated with an active session.
    * 
    * <p>Returns {@code null} if a session ID is not associated with an active session.</p>
    */
   public synchronized Long getSessionId()
   {
      return sessionId;
   }

   /**
    * Set the session ID associated with an active session.
    * 
    */
   public synchronized void setSessionId( Long sessionId )
   {
      this.sessionId = sessionId;
   }

   /**
    * Create a session statistics event and record it in the session statistics log.
    * 
    */
   protected void logEvent(
      SessionFunctionType functionType,
      String functionVersion,
      InterviewRulebase rulebase,
      InstrumentationEvent instrumentationEvent
   )
   {  
      // Exact-class lookup: an unmapped class, including a subclass of a mapped one, yields null,
      // and the event is dropped without error; a null rulebase is dropped the same way.
      Class<? extends HubSessionStatisticsEvent> sessionEventClass = loggableEventClassMap.get( instrumentationEvent.getClass() );
      if( sessionEventClass != null && rulebase != null)
      {
         try
         {
            if( LOGGER.isDebugEnabled() )
            {
               LOGGER.debug( "Logging instrumentation event in session statistics: " + sessionEventClass.getSimpleName() );
            }
            // Class.newInstance needs each mapped statistics event class to have an accessible
            // no-argument constructor; whatever it throws is caught below.
            HubSessionStatisticsEvent sessionEvent = sessionEventClass.newInstance();
            sessionEvent.initialise(
               this,
               productType,
               productVersion,
               functionType,
               functionVersion,
               rulebase.getName(),
               getRulebaseVersion( rulebase ),
               instrumentationEvent
            );

            // Getting the logger may create it on first use; its log method then either drops the
            // event when statistics are disabled or queues it.
            HubSessionStatisticsLogger.getInstance().log( sessionEvent );
         }
         catch( Exception ex )
         {
            LOGGER.error( "Failed to log instrumentation event in session statistics: " + ex.getMessage() );
            // The failure is logged and rethrown unchecked, so the caller's instrumentation call
            // fails as well.
            throw new RuntimeException( ex.getMessage(), ex );
         }
      }
   }

   private static final Integer getRulebaseVersion( InterviewRulebase rulebase )
   {
      // Returns the value under the versionNum metadata key only when it is an Integer; missing
      // metadata, a missing key or a value of another type, such as a String, all give null.
      Integer result = null;
      Map<?, ?> metaData = rulebase.getDataSourceMetadata();
      if( metaData != null )
      {
         Object value = metaData.get( "versionNum" );
         if( value instanceof Integer )
         {
            result = (Integer)value;
         }
      }
      return result;
   }
}
