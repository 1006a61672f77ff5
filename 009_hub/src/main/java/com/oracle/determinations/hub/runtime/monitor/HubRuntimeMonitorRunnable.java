/*
 * Runs HubRuntimeMonitor.refresh repeatedly on a background thread, inside a request context for
 * the monitor's tenant, until stop opens a one-shot latch. The latch is both the pause between
 * refreshes and the stop signal, so stopping wakes the thread at once.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.util.multitenant.RequestContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class HubRuntimeMonitorRunnable implements Runnable
{
    private static final Logger log = LogManager.getLogger( HubRuntimeMonitorRunnable.class );

    private final CountDownLatch threadLatch = new CountDownLatch(1);
    private final HubRuntimeMonitor monitor;
    private final long sleepTime;

    HubRuntimeMonitorRunnable( HubRuntimeMonitor monitor, long sleepTime)
    {
        this.monitor = monitor;
        this.sleepTime = sleepTime;
    }
    
    /**
     * Counts down the latch; if called before run, the loop ends as soon as it starts.
     */
    public void stop() {
        if (null != this.threadLatch) {
            this.threadLatch.countDown();
        }
    }

    @Override
    public void run()
    {
        log.warn( "HubRuntimeMonitor thread starting." );

        RequestContext.startRequestContext( monitor.getTenant() );
        
        try {
            // await returns false on timeout, so each full interval of sleepTime milliseconds
            // gives one refresh; with 60000, refresh runs about once a minute.
            while (!this.threadLatch.await(this.sleepTime, TimeUnit.MILLISECONDS)) {
                // Any failure of a refresh, including errors, is logged and the loop carries on.
                try {
                    monitor.refresh();
                }
                catch( Throwable ex )
                {
                    log.error( "Hub Runtime Monitor encountered a problemm, but is continuing", ex );
                }
            }
        } catch (InterruptedException e) {
            log.error("thread has been interupted", e);
        }
        
        // Ends the tenant context after either a stop or an interruption.
        RequestContext.completeRequestContext();

        log.warn( "HubRuntimeMonitor thread ending" );
    }
}
