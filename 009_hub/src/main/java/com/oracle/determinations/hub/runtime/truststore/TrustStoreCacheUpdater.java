/*
 * Keeps TrustStoreCache filled with a trust store built from the hub's certificate service. The
 * first getInstance call creates the single instance, which registers a listener with
 * HubRuntimeMonitor and then loads the trust store. Each SSL certificate change event reloads it,
 * while private key events do nothing. shutdown removes the listener and clears the instance, so a
 * later getInstance registers and loads again.
 */
package com.oracle.determinations.hub.runtime.truststore;

import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLPrivateKeyChangeEvent;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.util.security.TrustStoreCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TrustStoreCacheUpdater {
    private final static Logger log = LogManager.getLogger(TrustStoreCacheUpdater.class);

    /**
     * Created lazily by getInstance and reset to null by shutdown.
     */
    private static TrustStoreCacheUpdater INSTANCE = null;
    private HubRuntimeMonitor monitor;
    private TrustStoreCacheChangeListener listener;

    private TrustStoreCacheUpdater()
    {
        init();
    }

    private void init() {
        this.monitor = HubRuntimeMonitor.getInstance();
        this.listener = new TrustStoreCacheChangeListener();
        monitor.addSSLCertificateListener(listener);
        // Loads once at start so the cache is filled before any certificate change event arrives.
        notifyUpdate();
    }

    public static void shutdown() {
        if (INSTANCE != null) {
            INSTANCE.monitor.removeSSLCertificateListener(INSTANCE.listener);
        }        
        INSTANCE = null;
    }

    public static TrustStoreCacheUpdater getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TrustStoreCacheUpdater();
        }
        return INSTANCE;
    }
    
    private void notifyUpdate() {        
        try {
            X509CertificateService service = ServiceLocator.getInstance().getCertificateService();            
            TrustStoreCache.getCache().setTrustStore(service.createTrustStore());
        } catch (Throwable e) {
            log.error("error retrieving trust store certificate", e);
        }        
    }

    private final class TrustStoreCacheChangeListener implements HubRuntimeSSLCertificateChangeListener {

        @Override
        public void notify(HubRuntimeSSLCertificateChangeEvent event) {
            notifyUpdate();
        }

        /**
         * Private key changes do not touch the trust store, so this handler is intentionally
         * empty.
         */
        @Override
        public void notify(HubRuntimeSSLPrivateKeyChangeEvent event) {
            //no-action
        }
    }
 
}
