/*
 * Keeps the shared TrustStoreCache filled from the X509CertificateService. It fills the cache when
 * the single instance is created and again whenever the HubRuntimeMonitor reports an SSL
 * certificate change. getInstance lazily creates the instance, whose init registers an inner
 * listener and then runs one fill. The listener forwards certificate events to the private notify
 * and ignores private key events. shutdown removes the listener and clears the instance, so a
 * later getInstance registers and fills again.
 */
package com.oracle.determinations.hub.runtime.truststore;

import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLPrivateKeyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * A listener pattern that updates the truststore cache when the certificate was modified
 */
public final class TrustStoreCacheUpdater {

   final static private Logger log = LogManager.getLogger( TrustStoreCacheUpdater.class );

   /**
    * The inner listener is needed because the outer notify is private.
    */
   final private class TrustStoreCacheChangeListener implements HubRuntimeSSLCertificateChangeListener {
      @Override public void notify( final HubRuntimeSSLCertificateChangeEvent event ) {
         TrustStoreCacheUpdater.this.notify( event );
      }

      // Private keys do not change the trust store.
      @Override public void notify( final HubRuntimeSSLPrivateKeyChangeEvent event ) {
      }
   }

   /**
    * Set by getInstance and cleared by shutdown.
    */
   private static TrustStoreCacheUpdater INSTANCE ;
   private HubRuntimeMonitor monitor;
   private TrustStoreCacheChangeListener listener;

   private TrustStoreCacheUpdater() {
      init();
   }

   private void init() {
      this.monitor = HubRuntimeMonitor.getInstance();
      this.listener = new TrustStoreCacheChangeListener();
      // The listener is registered before the initial fill that follows, which passes a null
      // event.
      this.monitor.addSSLCertificateListener( listener );
      //Fill the cache once right away
      this.notify( null );
   }

   public static void shutdown() {
      if( INSTANCE  != null ) {
         // Removes the listener from the monitor before the instance is dropped.
         INSTANCE.monitor.removeSSLCertificateListener( INSTANCE.listener );
      }
      INSTANCE = null;
   }

   public static TrustStoreCacheUpdater getInstance() {
      if( INSTANCE == null ) {
         INSTANCE = new TrustStoreCacheUpdater();
      }
      return INSTANCE;
   }

   /**
    * The event is never read, which is why init can pass null.
    */
   private void notify( final HubRuntimeSSLCertificateChangeEvent event ) {
      try {
         final X509CertificateService srv = ServiceLocator.getInstance().getCertificateService();
         // The same update runs for every certificate event, whichever certificate changed.
         TrustStoreCache.getCache().updateCache( srv );
      }catch( Throwable e ) {
         log.error( "error retrieving trust store certificate", e );
      }
   }
}
