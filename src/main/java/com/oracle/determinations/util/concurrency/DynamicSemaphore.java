package com.oracle.determinations.util.concurrency;

import java.util.concurrent.Semaphore;

/**
 * A semaphore whose total number of permits can be changed while it is in use. Lowering the total
 * takes effect as permits come back: holders keep theirs, and no new permit is handed out until
 * fewer than the new total are held.
 */
public class DynamicSemaphore extends Semaphore
{
  private static final long serialVersionUID = 1L;

  private int permits;

  public DynamicSemaphore(int permits, boolean fair)
  {
    super(permits, fair);
    this.permits = permits;
  }

  /**
   * Sets the total number of permits.
   */
  public synchronized void setPermits(int newPermits)
  {
    if (newPermits < 0)
      throw new IllegalArgumentException("permits cannot be negative: " + newPermits);
    int delta = newPermits - this.permits;
    if (delta > 0)
      release(delta);
    else if (delta < 0)
      reducePermits(-delta);
    this.permits = newPermits;
  }

  /**
   * The total number of permits, held ones included.
   */
  public synchronized int getPermits()
  {
    return permits;
  }
}
