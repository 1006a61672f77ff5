package com.oracle.determinations.util.concurrency;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the behaviour for 2 {@link DynamicSemaphore} classes in a single object.
 */
public class ConcurrencyThrottle
{  
  private final static Logger LOGGER = LogManager.getLogger(ConcurrencyThrottle.class);

  /**
   * Caps callers that either hold a permit or wait for one. A caller past this cap is refused at
   * once rather than queued.
   */
  private final DynamicSemaphore permitsRequested;  
  /**
   * Caps callers holding a permit at the same time. A registered request blocks on this one until
   * a holder releases.
   */
  private final DynamicSemaphore permitsGranted;

  /**
   * Default constructor.
   * @param initialMaximumPermitsGranted The initial maximum number of permits that can be granted
   * @param initialMaximumPermitsRequested The initial maximum number of permits that can be requested
   */
  public ConcurrencyThrottle(int initialMaximumPermitsGranted, int initialMaximumPermitsRequested)
  {
    LOGGER.debug("New concurrency throttle: max requests = " + initialMaximumPermitsRequested + ", max permits = " + initialMaximumPermitsGranted);
    
    permitsGranted = new DynamicSemaphore(initialMaximumPermitsGranted, true);
    permitsRequested = new DynamicSemaphore(initialMaximumPermitsRequested, true);
  }

  /**
   * Sets the maximum number of permits that will be granted for requests before blocking subsequent requests.
   */
  public void setMaximumPermitsGranted(int maximumPermitsGranted)
  {
    LOGGER.debug("Setting the maximum number of permits granted: " + maximumPermitsGranted);
    permitsGranted.setPermits(maximumPermitsGranted);
  }

  public void setMaximumPermitsRequested(int maximumPermitsRequested)
  {
    LOGGER.debug("Setting the maximum number of permits requested: " + maximumPermitsRequested);
    permitsRequested.setPermits(maximumPermitsRequested);
  }

  /**
   * Acquires a thread permit. If the have already been too many permit requests a permit will not be granted.
   * If the permit is granted this method will block this thread until a thread permit can be granted.
   * <p>Note: if a permit is granted do not forget to release it when the operation has completed.</p>
   * @return <code>true</code> if a permit has been granted or <code>false</code> if the maximum number of permits requested has been reached
   * @throws InterruptedException if interrupted while waiting for a permit
   */
  public boolean acquirePermit() throws InterruptedException
  {
    LOGGER.debug("Requesting concurrency permit: " + toString());
    
    // tryAcquire does not wait, so once the request cap is reached acquirePermit returns false
    // straight away.
    if (!permitsRequested.tryAcquire()) 
    {
      LOGGER.debug("Request denied. The maximum number of concurrency permits have already been requested");
      return false;
    }
    
    LOGGER.debug("Request registered. Waiting for permit: " + toString());
    // Reached only after a request slot is held. The caller keeps that slot for as long as this
    // wait lasts.
    try
    {
      permitsGranted.acquire();
    }
    catch (InterruptedException e)
    {
      permitsRequested.release();
      throw e;
    }
    LOGGER.debug("Concurrency permit granted: " + toString());
    return true;
  }

  /**
   * Releases a permit.
   */
  public void releasePermit()
  {
    LOGGER.debug("Releasing concurrency permit");
    // Gives back one permit of each kind, so call it only once for each true from acquirePermit
    // and never after a false.
    permitsGranted.release();
    permitsRequested.release();
    LOGGER.debug("Concurrency permit released: " + toString());
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append("[");
    // Both counts are read one after the other, so together they may not show a single moment.
    // They are meant for the debug log.
    b.append("requests available: ").append(permitsRequested.availablePermits());
    b.append(", permits available: ").append(permitsGranted.availablePermits());
    b.append("]");
    return b.toString();
  }
  
}
