/*
 * Keeps the shared PrivateKeyStoreCache filled with the private-key store builders that
 * SSLPrivateKeyService holds. Building the lazily created singleton registers a listener on
 * HubRuntimeMonitor and loads the cache once. After that, each private-key change event reloads
 * the entries, and certificate change events are ignored. shutdown unregisters the listener and
 * drops the instance, so a later getInstance registers again and reloads.
 */
package com.oracle.determinations.hub.runtime.keystore;

import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLPrivateKeyChangeEvent;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;

import java.security.KeyStore;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class KeyStoreCacheUpdater
{
    private static final Logger log = LogManager.getLogger( KeyStoreCacheUpdater.class );

    /**
     * Null until the first getInstance call, and null again after shutdown.
     */
    private static KeyStoreCacheUpdater INSTANCE;

    private final class KeyStoreCacheChangeListener implements HubRuntimeSSLCertificateChangeListener
    {
        @Override
        public void notify( HubRuntimeSSLCertificateChangeEvent event )
        {
        }

        @Override
        public void notify( HubRuntimeSSLPrivateKeyChangeEvent event )
        {
            notifyUpdate();
        }
    }

    private HubRuntimeMonitor monitor;
    private KeyStoreCacheChangeListener listener;

    private KeyStoreCacheUpdater()
    {
        init();
    }

    private void init()
    {
        this.monitor = HubRuntimeMonitor.getInstance();
        this.listener = new KeyStoreCacheChangeListener();
        this.monitor.addSSLCertificateListener( listener );
        // Initial load, so the cache has entries before any change event arrives.
        notifyUpdate();
    }

    public static void shutdown()
    {
        // When getInstance was never called, nothing is unregistered.
        if( INSTANCE != null )
            INSTANCE.monitor.removeSSLCertificateListener( INSTANCE.listener );

        INSTANCE = null;
    }

    public static KeyStoreCacheUpdater getInstance()
    {
        if( INSTANCE == null )
            INSTANCE = new KeyStoreCacheUpdater();

        return INSTANCE;
    }

    private void notifyUpdate()
    {
        try
        {
            log.info( "Updating key stores from SSLPrivateKeyService" );

            SSLPrivateKeyService service = ServiceLocator.getInstance().getSSLPrivateKeyService();
            Map<String,KeyStore.Builder> keyStoreEntries =
                service.getAllPrivateKeyBuilders( PermissionContext.getInternalSystemPermissionContext() );
            // The whole map, fetched under the internal system permission context, goes to the
            // cache, not only the key the event named.
            PrivateKeyStoreCache.getCache().setEntries(keyStoreEntries);
        }
        catch( Throwable e )
        {
            // Failures are logged and swallowed, so neither the constructor nor the monitor's
            // notification sees them.
            log.error( "error retrieving private key store updates", e );
        }

    }
}
