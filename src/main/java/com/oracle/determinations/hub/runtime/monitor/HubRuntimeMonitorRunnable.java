package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.util.HubRequestContext;
import com.oracle.determinations.util.multitenant.RequestContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A runnable instance that periodically refreshes an instance of 
 * {@link HubRuntimeMonitor}.
 */
final class HubRuntimeMonitorRunnable
  implements Runnable
{
  private static final Logger log = LogManager.getLogger(HubRuntimeMonitorRunnable.class);
  
  private final CountDownLatch threadLatch = new CountDownLatch(1);
  private final HubRuntimeMonitor monitor;
  private final long sleepTime;

  /**
   * Create a new runnable that periodically refreshes the 
   * provided {@code HubRuntimeMonitor} every {@code sleepTime} 
   * milliseconds.
   * 
   * @param monitor the monitor to refresh periodically; not 
   *                {@code null}.
   * @param sleepTime the time to sleep between refreshes; not 
   *                  < 0.
   */
  HubRuntimeMonitorRunnable(HubRuntimeMonitor monitor, long sleepTime)
  {
    this.monitor = monitor;
    this.sleepTime = sleepTime;
  }

  /**
   * A signal to stop the monitor thread.
   */
  public void stop()
  {
    if(threadLatch != null)
    {
      threadLatch.countDown();
    }
  }
  
  @Override
  public void run()
  {
    log.warn("HubRuntimeMonitor thread starting.");

    // The tenant's request context spans the whole thread. Refresh failures are caught, and
    // interruption only leaves the loop, so the completion below is always reached.
    RequestContext.startRequestContext(monitor.getTenant());

    try
    {
      // await returns true only after stop() counts the latch down. Otherwise it times out after
      // sleepTime and a refresh follows. So the first refresh comes one sleepTime after start, and
      // a sleepTime of 0 refreshes back to back.
      while(!threadLatch.await(sleepTime, TimeUnit.MILLISECONDS))
      {
        try
        {
          // Each refresh gets its own HubRequestContext, which is closed even when refresh throws.
          try (HubRequestContext hubRequestContext = new HubRequestContext())
          {
            this.monitor.refresh();
          }
        }
        catch (Throwable e)
        {
          // Any Throwable, Errors included, is logged, and the loop waits for the next interval.
          log.error("Hub Runtime Monitor encountered a problemm, but is continuing", e);
        }
      }
    }
    catch (InterruptedException e)
    {
      // Interruption ends the loop the same way stop() does.
      log.error("thread has been interupted", e);
    }

    //Complete the request context prior to finishing thread
    RequestContext.completeRequestContext();

    log.warn("HubRuntimeMonitor thread ending");

    return;
  }
}
