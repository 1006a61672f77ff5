/*
 * Buffers session statistics events in memory and processes them in batches driven by the runtime
 * monitor's heartbeat. A lazily created singleton reads the feature flag and statistics properties
 * from the config property service. It registers listeners that keep enabled and interval current,
 * plus a shutdown listener that detaches them and clears the singleton. log queues an event only
 * while enabled, and queueing attaches a heartbeat listener. The first heartbeat after the
 * interval drains the whole queue, detaches that listener and calls process on each event, so
 * heartbeats are handled only while events are waiting.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeShutdownListener;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger for session statistics events.
 * <p>
 * Logged events are queued and processed asynchronously on runtime monitor heartbeats once the configured
 * logging interval has passed.
 * </p>
 */
public class HubSessionStatisticsLogger
{
   private static final Logger LOGGER = LogManager.getLogger( HubSessionStatisticsLogger.class );
   /**
    * Named logger used by the listeners to report unexpected failures.
    */
   private static final Logger HUB_LOGGER = LogManager.getLogger( "OPAHubLogger" );

   /**
    * Converts the configured logging interval from seconds to the milliseconds compared against
    * System.currentTimeMillis.
    */
   private static final int MILLIS_PER_SEC = 1000;

   //Singleton pattern
   private static HubSessionStatisticsLogger INSTANCE = null;

   /**
    * Volatile so log and the heartbeat listener can read values written by the change listeners
    * without taking the lock.
    */
   private volatile boolean enabled;
   private volatile long interval;
   private volatile DeploymentStatisticsProperties properties;
   /**
    * Held so the shutdown listener can remove the same objects that init added.
    */
   private HubSessionStatisticsFeatureSetChangeListener featureSetListener = null;
   private HubSessionStatisticsPropertiesChangeListener propertyListener = null;
   /**
    * Checked by start and stop so that at most one heartbeat listener is attached and only an
    * attached one is removed.
    */
   private HubSessionStatisticsHeartbeatListener heartbeatListener = null;

   //events waiting to be processed; enqueue and dequeue are synchronized on this logger, dequeue empties the queue
   private final Queue<HubSessionStatisticsEvent> queue = new LinkedList<HubSessionStatisticsEvent>();

   /**
    * Gets the singleton instance of the session statistics logger.
    */
   public final static synchronized HubSessionStatisticsLogger getInstance() throws HubRuntimeException
   {
      // Synchronized on the class, the same lock the shutdown listener takes before clearing
      // INSTANCE, so creation and clearing cannot interleave. If the service lookup or the
      // constructor throws, INSTANCE stays null and the next call tries again; any failure reaches
      // the caller as HubRuntimeException.
      if( INSTANCE == null )
      {
         LOGGER.info( "Initialising session statistics logger" );
         try
         {
            ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
            INSTANCE = new HubSessionStatisticsLogger( service._getHubFeatureSet() , service._getDeploymentStatisticsProperties() );
            INSTANCE.init();
         }
         catch( Exception ex )
         {
            LOGGER.error( "Error initialising session statistics logger", ex );
            throw new HubRuntimeException( ex.getMessage(), ex );
         }
      }
      return INSTANCE;
   }

   /**
    * Create a new instance of a HubSessionStatisticsLogger.
    * 
    */
   private HubSessionStatisticsLogger(
      HubFeatureSet featureSet,
      DeploymentStatisticsProperties properties
   )
   {
      // The flag and interval are set before any listener exists, so the first log call already
      // sees the configured values.
      setEnabled( featureSet );
      setProperties( properties );
      LOGGER.debug( "New instance created: enabled=" + enabled + ", interval=" + interval + "ms" );
   }

   private final synchronized void setEnabled( HubFeatureSet featureSet )
   {
      this.enabled = featureSet.isEnabledDeploymentStats();
   }

   private final synchronized void setProperties( DeploymentStatisticsProperties properties )
   {
      this.properties = properties;
      // For example, a logging interval of 60 gives 60000 ms.
      interval = properties.getLoggingInterval() * MILLIS_PER_SEC;
   }

    /**
     * Returns deployment statistics properties
     */
   public DeploymentStatisticsProperties getProperties()
   {
      return properties;
   }

   private void init()
   {
      // Called once from getInstance after construction; the shutdown listener below keeps
      // references to both this logger and the monitor.
      final HubRuntimeMonitor monitor = HubRuntimeMonitor.getInstance();

      LOGGER.debug( "Attaching feature set listener and properties listener to runtime monitor" );
      featureSetListener = new HubSessionStatisticsFeatureSetChangeListener();
      monitor.addHubFeatureSetChangeListener( featureSetListener );

      propertyListener = new HubSessionStatisticsPropertiesChangeListener();
      monitor.addStatisticsLoggingPropertiesChangeListener( propertyListener );

      monitor.addShutdownListener(
         new HubRuntimeShutdownListener()
         {
            @Override
            public void shutdown()
            {
               // Events still in the queue are not processed by this listener; detaching the
               // heartbeat listener leaves them unprocessed.
               stopHeartbeatListener();

               monitor.removeHubFeatureSetChangeListener( featureSetListener );
               featureSetListener = null;

               monitor.removeStatisticsLoggingPropertiesListener( propertyListener );
               propertyListener = null;

               synchronized(HubSessionStatisticsLogger.class)
               {
                  // The singleton is cleared only if it still refers to this logger, so a newer
                  // instance created after shutdown is kept.
                  if (INSTANCE == HubSessionStatisticsLogger.this)
                  {
                     INSTANCE = null;
                  }
               }
            }
         }
      );
   }

   private void startHeartbeatListener()
   {
      // Repeated enqueues while events wait reuse the one listener, so its lastCheckTime is not
      // reset.
      if ( heartbeatListener == null )
      {
         LOGGER.debug( "Attaching heartbeat listener to runtime monitor" );
         heartbeatListener = new HubSessionStatisticsHeartbeatListener();
         HubRuntimeMonitor.getInstance().addHeartbeatListener( heartbeatListener );
      }
   }

   private void stopHeartbeatListener()
   {
      if (heartbeatListener != null)
      {
         LOGGER.debug( "Detatching heartbeat listener from runtime monitor" );
         HubRuntimeMonitor.getInstance().removeHeartbeatListener( heartbeatListener );
         heartbeatListener = null;
      }
   }

   /**
    * Log a new event.
    */
   public void log( HubSessionStatisticsEvent event )
   {
      // The volatile flag is read without locking; events arriving while disabled are dropped, not
      // kept for later.
      if( !enabled )
      {
         LOGGER.debug( "Ignoring log request. Logger is disabled" );
         return;
      }
      
      LOGGER.debug( "Adding event to asynchronous queue" );
      enqueue( event );
   }

   private synchronized void enqueue( HubSessionStatisticsEvent event )
   {
      queue.add( event );
      // Attaching here means a new listener, and with it a new interval timer, starts with the
      // first event queued after a drain.
      startHeartbeatListener();
   }

   private synchronized List<HubSessionStatisticsEvent> dequeue()
   {
      List<HubSessionStatisticsEvent> result = new ArrayList<HubSessionStatisticsEvent>();
      while( !queue.isEmpty() )
      {
         result.add( queue.poll() );
      }
      // Always detaches, even when nothing was queued, so an idle logger receives no heartbeats
      // until the next enqueue.
      stopHeartbeatListener();
      return result;
   }

   private void processQueue()
   {
      try
      {
         LOGGER.debug( "Checking asynchronous queue for events" );
         // The queue is drained under the lock, but process runs outside it, so events queued
         // meanwhile go into the next batch.
         List<HubSessionStatisticsEvent> events = dequeue();
         if( events.size() == 0 )
         {
            LOGGER.debug( "No session statistics events to process" );
            return;
         }

         LOGGER.debug( "Processing " + events.size() + " events retrieved from queue" );
         for( HubSessionStatisticsEvent event : events )
         {
            // If one event's process throws HubServiceException, the remaining drained events in
            // this batch are neither processed nor requeued.
            event.process();
         }
      }
      catch( HubServiceException ex )
      {
         String message = "Service error occurred while merging interview session statistics";
         LOGGER.error( message,  ex );
         throw new RuntimeException( message, ex );
      }
   }

   private final class HubSessionStatisticsFeatureSetChangeListener
   implements HubRuntimeFeatureSetChangeListener
   {
      @Override
      public void notify( HubRuntimeFeatureSetChangeEvent event )
      {
         try
         {
            LOGGER.debug( "Handling feature set change event" );
            // Any error is logged and swallowed, so it does not propagate out of the notification.
            setEnabled( event.getFeatureSet() );
         }
         catch ( Throwable ex )
         {
            HUB_LOGGER.error( "Unexpected exception occurred while handling deployment statistics feature set change", ex );
         }

      }
   }

   private final class HubSessionStatisticsPropertiesChangeListener
   implements HubRuntimePropertiesChangeListener
   {
      @Override
      public void notify( HubRuntimePropertiesChangeEvent event )
      {
         try
         {
            LOGGER.debug( "Handling property change event" );
            ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
            // Re-reads the properties from the service rather than from the event, which also
            // recomputes interval.
            setProperties( service._getDeploymentStatisticsProperties() );    
         }
         catch ( Throwable ex )
         {
            HUB_LOGGER.error( "Unexpected exception occurred while handling deployment statistics properties change", ex );
         }
      }
   }

   private final class HubSessionStatisticsHeartbeatListener
   implements HubRuntimeMonitorHeartbeatListener
   {
      /**
       * Set when the listener is created, which is when the first event after a drain is queued.
       */
      private long lastCheckTime = System.currentTimeMillis();

      @Override
      public void notify( HubRuntimeMonitorHeartbeatEvent event )
      {
         // Example: with an interval of 60000 ms and the listener created at time t, heartbeats up
         // to t+60000 are ignored and the first later one drains the queue; that drain detaches
         // this listener.
         if( System.currentTimeMillis() - lastCheckTime <= interval )
         {
            if( LOGGER.isTraceEnabled() )
            {
               LOGGER.trace( "Logging interval has not yet passed. Ignoring heartbeat event" );
            }
         }
         else
         {
            try
            {
               processQueue();
            }
            catch ( Throwable ex )
            {
               HUB_LOGGER.error( "Unexpected exception when processing asynchronous interview statistics", ex );
            }
            finally
            {
               lastCheckTime = System.currentTimeMillis();
            }
         }
      }
   }
}
