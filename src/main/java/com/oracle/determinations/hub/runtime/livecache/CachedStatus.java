/*
 * Per-connection liveness record holding the last check outcome, its timestamps, a detail message
 * and a refresh state. recordPending moves the refresh state from INIT to PENDING, so only one
 * check is scheduled at a time. Recording any outcome moves PENDING back to INIT, while DELETED is
 * final and blocks further scheduling. Mutations and reads of this state are synchronized on the
 * instance.
 */
package com.oracle.determinations.hub.runtime.livecache;

import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CachedStatus
{
  private static final Logger log = LogManager.getLogger(CachedStatus.class);

  private final String name;
  private EntryStatus status;
  /**
   * Zero until the first outcome is recorded; the timeSince methods report -1 in that case.
   */
  private long lastResult;
  private long lastTransition;

  private RefreshStatus refreshStatus;

  private String detailMessage;

  private final ConnectionStatusLogWriter logWriter;

  CachedStatus(String name, ConnectionStatusLogWriter logWriter)
  {
    this.name = Objects.requireNonNull(name);
    status = EntryStatus.INIT;
    refreshStatus = RefreshStatus.INIT;
    this.logWriter = logWriter;
  }

  /**
   * Returns false when a check is already pending or the entry was deleted, so callers skip
   * scheduling another check.
   */
  synchronized boolean recordPending()
  {
    if(refreshStatus == RefreshStatus.INIT) {
      refreshStatus = RefreshStatus.PENDING;
      return true;
    }
    else {
      return false;
    }
  }

  void recordSuccess()
  {
    recordStatus(EntryStatus.SUCCESS, null);
  }

  void recordNoPassword() {
    recordStatus(EntryStatus.NO_PASSWORD, null);
  }

  void recordFailure(String message)
  {
    recordStatus(EntryStatus.FAILURE, message);
  }

  synchronized void recordDeleted()
  {
    refreshStatus = RefreshStatus.DELETED;
  }

  private synchronized void recordStatus(EntryStatus newStatus, String newMessage)
  {
    long currTime = System.currentTimeMillis();

    // A repeated outcome refreshes only lastResult and the message; lastTransition keeps the time
    // the current status began.
    if(status == newStatus) {
      lastResult = currTime;
      detailMessage = newMessage;
    }
    else {
      if(newStatus == EntryStatus.SUCCESS &&
         status == EntryStatus.FAILURE)
      {
        // For example, failing since t=10000 ms and succeeding at t=75000 ms logs 65 seconds.
        long transitionTime = currTime - lastTransition;
        log.info("Connection succeeded after " + (transitionTime / 1000) + " seconds");
      }

      status = newStatus;
      detailMessage = newMessage;
      lastResult = currTime;
      lastTransition = currTime;
    }

    // A deleted entry stays DELETED even when an in-flight check records its result.
    if(refreshStatus == RefreshStatus.PENDING)
    {
      refreshStatus = RefreshStatus.INIT;
    }
  }

  public String getName()
  {
    return name;
  }

  public boolean isSuccess()
  {
    return getStatus() == EntryStatus.SUCCESS;
  }

  public synchronized EntryStatus getStatus()
  {
    return status;
  }

  public synchronized boolean isPending()
  {
    return refreshStatus == RefreshStatus.PENDING;
  }

  public synchronized boolean isDeleted()
  {
    return refreshStatus == RefreshStatus.DELETED;
  }

  public synchronized String getDetailMessage()
  {
    return detailMessage;
  }

  public synchronized long getLastResultTime()
  {
    return lastResult;
  }

  public long timeSinceLastResult()
  {
    long result = getLastResultTime();
    return result == 0 ? -1 : System.currentTimeMillis() - result;
  }

  public synchronized long getLastTransitionTime()
  {
    return lastTransition;
  }

  public long timeSinceLastChanged()
  {
    long transition = getLastTransitionTime();
    return transition == 0 ? -1 : System.currentTimeMillis() - transition;
  }

  ConnectionStatusLogWriter getLogWriter() {
    return logWriter;
  }
}
