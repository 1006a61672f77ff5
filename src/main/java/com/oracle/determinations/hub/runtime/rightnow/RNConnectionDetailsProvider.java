/*
 * Keeps one lazily created instance that caches the RIGHT_NOW data service fetched through
 * ServiceLocator, and refreshes that cache when the HubRuntimeMonitor reports a data service
 * change. getInstance builds the instance, whose init registers an inner listener with the
 * monitor. The listener forwards each event to the private notify, which fetches the service
 * again. shutdown unregisters the listener and drops the instance, so the next getInstance
 * registers a fresh one. Neither getInstance nor shutdown is synchronized.
 */
package com.oracle.determinations.hub.runtime.rightnow;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * A listener pattern to get notified about changes in the Data Service table in the Reasoning Platform
 */
public final class RNConnectionDetailsProvider {

   final static private Logger log = LogManager.getLogger( RNConnectionDetailsProvider.class );

   /**
    * The inner class exists so the monitor can call a public notify that reaches the outer class's
    * private notify.
    */
   final private class RBConnectionDetailsDataServiceChangeListener implements HubRuntimeDataServiceChangeListener {
      @Override public void notify( final HubRuntimeDataServiceChangeEvent event ) {
         RNConnectionDetailsProvider.this.notify( event );
      }
   }

   /**
    * Set by getInstance and cleared by shutdown.
    */
   private static RNConnectionDetailsProvider INSTANCE;
   /**
    * Stays null until a lookup returns a service; getRNDataService fills it lazily and notify
    * replaces it.
    */
   private DataService cachedService;
   private HubRuntimeMonitor monitor;
   private HubRuntimeDataServiceChangeListener listener;

   private RNConnectionDetailsProvider() {
      init();
   }

   private void init() {
      this.monitor = HubRuntimeMonitor.getInstance();
      this.listener = new RBConnectionDetailsDataServiceChangeListener();
      this.monitor.addDataServiceListener( listener );
   }

   public static void shutdown() {
      if( INSTANCE != null ) {
         // Unregistering before the reference is cleared stops the monitor from holding the old
         // instance's listener.
         INSTANCE.monitor.removeDataServiceListener( INSTANCE.listener );
      }
      INSTANCE = null;
   }


   public static RNConnectionDetailsProvider getInstance() {
      if( INSTANCE == null ) {
         INSTANCE = new RNConnectionDetailsProvider();
      }
      return INSTANCE;
   }

   public DataService getRNDataService() {
      try {
         // If the lookup returns null, the cache stays null and the next call tries again.
         if( cachedService == null ) {
            log.debug("Getting dataservice from hub Service, and caching");
            cachedService = ServiceLocator.getInstance().getDataServiceService()._getByType( DataServiceType.RIGHT_NOW );
         }
         return cachedService;
      } catch( HubRuntimeException e ) {
         log.error( "Cannot retrieve RightNow connection details: ", e );
         return null;
      }
   }

   private void notify( final HubRuntimeDataServiceChangeEvent event ) {

      final DataServiceMeta dsMeta = event.getDataServiceMeta();
      // This is a reference comparison, so only the shared EMPTY object is skipped. Any other meta
      // triggers a refetch, whichever data service changed.
      if( DataServiceMeta.EMPTY != dsMeta ) {
         try {
            cachedService = ServiceLocator.getInstance().getDataServiceService()._getByType( DataServiceType.RIGHT_NOW );
         }catch( Exception e ) {
            log.error( "error retrieving data service", e );
         }
      }
   }
}
