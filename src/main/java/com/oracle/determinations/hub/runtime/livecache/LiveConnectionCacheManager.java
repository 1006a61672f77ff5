/*
 * Static entry points that keep ConnectionStatusCache in step with the stored data services and
 * run liveness checks on them. Every check goes through updateCachedStatus, which asks
 * MetaDataEndPointRegistry whether the service is accessible and records success, failure or a
 * missing password. Callers must first win CachedStatus.recordPending, so each entry has at most
 * one check in progress. Checks run either on the calling thread or as StaticExecutor tasks;
 * listing failures are logged and permission exceptions are ignored.
 */
package com.oracle.determinations.hub.runtime.livecache;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.StaticExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LiveConnectionCacheManager
{
  private static final Logger log = LogManager.getLogger(LiveConnectionCacheManager.class);

  private LiveConnectionCacheManager() {}

  public static void refreshCache(ServiceLocator serviceLocator)
  {
    DataServiceService ds = serviceLocator.getDataServiceService();

    try {
      // Each needed check runs synchronously on this thread, one service after another.
      List<String> serviceNames =
          ds.getAllNames(PermissionContext.getInternalSystemPermissionContext(), null);

      ConnectionStatusCache statusCache = ConnectionStatusCache.getInstance();
      Set<String> names = statusCache.names();

      for(String serviceName : serviceNames) {
        DataService service = ds._getByName(serviceName);
        // A service that cannot be loaded keeps its name in the set, so it is deleted from the
        // cache below.
        if(service != null) {
          CachedStatus entry = statusCache.getOrMakeEntry(serviceName);

          // An entry that is already pending keeps its running check, but its name is still marked
          // as seen.
          if(entry.recordPending()) {
            updateCachedStatus(service, entry);
          }

          names.remove(serviceName);
        }
      }

      // Whatever remains is cached but no longer listed, such as a removed connection.
      for(String name : names) {
        statusCache.deleteEntry(name);
      }
    } catch (HubRuntimeException e) {
      log.error("Cannot refresh liveness connection cache", e);
    } catch (HubPermissionException e) {}
  }

  public static void refreshCacheForTrustStore(ServiceLocator serviceLocator) {
    DataServiceService ds = serviceLocator.getDataServiceService();

    try {
      List<DataService> connections = ds.getAll(PermissionContext.getInternalSystemPermissionContext(), null);
      final List<String> queue = new ArrayList<>();

      for (DataService service : connections) {
        // Only entries already in the cache are refreshed later; a service never checked before
        // gets no entry from this.
        if(service.useTrustStore()) {
          queue.add(service.getName());
        }
      }

      if (!queue.isEmpty()) {
        StaticExecutor.getExecutor().submit(new Runnable() {
          public void run() {
            refreshCacheEntries(serviceLocator, queue);
          }
        });
      }
    } catch (HubRuntimeException e) {
      log.error("Cannot refresh liveness connection cache", e);
    } catch (HubPermissionException e) {}
  }

  public static void refreshCacheForPrivateKeyStore(ServiceLocator serviceLocator, String keyName) {
    DataServiceService ds = serviceLocator.getDataServiceService();

    try {
      List<DataService> connections = ds.getAll(PermissionContext.getInternalSystemPermissionContext(), null);
      final List<String> queue = new ArrayList<>();

      // A null key name selects every service with any private key; otherwise only exact name
      // matches are selected.
      if (keyName == null) {
        for (DataService service : connections) {
          if (service.getSSLPrivateKeyName() != null) {
            queue.add(service.getName());
          }
        }
      } else {
        for(DataService service : connections) {
          if(keyName.equals(service.getSSLPrivateKeyName())) {
            queue.add(service.getName());
          }
        }
      }

      if (!queue.isEmpty()) {
        StaticExecutor.getExecutor().submit(new Runnable() {
          public void run() {
            refreshCacheEntries(serviceLocator, queue);
          }
        });
      }
    } catch (HubRuntimeException e) {
      log.error("Cannot refresh liveness connection cache", e);
    } catch (HubPermissionException e) {}
  }

  public static void deleteCachedStatus(DataService service)
  {
    ConnectionStatusCache.getInstance().deleteEntry(service.getName());
  }

  public static CachedStatus refreshCachedStatus(final DataService service)
  {
    final CachedStatus entry =
        ConnectionStatusCache.getInstance().getOrMakeEntry(service.getName());

    // Returns at once with the entry, whose status changes only when the submitted task finishes;
    // the entry is also the Future's result value.
    if(entry.recordPending()) {
      StaticExecutor.getExecutor().submit(
          new Runnable() { public void run() { updateCachedStatus(service, entry); } },
          entry);
    }

    return entry;
  }

  public static CachedStatus replaceCachedStatus(final DataService service) {
    final CachedStatus entry =
        ConnectionStatusCache.getInstance().replaceEntry(service.getName());

    // The fresh entry starts in INIT, so recordPending normally succeeds and a check is queued,
    // while the replaced entry has been marked DELETED.
    if(entry.recordPending()) {
      StaticExecutor.getExecutor().submit(
          new Runnable() { public void run() { updateCachedStatus(service, entry); } },
          entry);
    }

    return entry;
  }

  public static ConnectionStatusLogWriter getConnectionStatusLogWriterForDataService(DataService service) {
    // Creates the entry if needed, so a writer exists even before any check.
    CachedStatus entry = ConnectionStatusCache.getInstance().getOrMakeEntry(service.getName());
    return entry.getLogWriter();
  }

  private static void refreshCacheEntries(ServiceLocator serviceLocator, List<String> connections)
  {
    DataServiceService dsService = serviceLocator.getDataServiceService();

    try {
      ConnectionStatusCache statusCache = ConnectionStatusCache.getInstance();

      for(String serviceName : connections) {
        // Uses getEntry rather than getOrMakeEntry, so names removed from the cache in the
        // meantime are skipped.
        CachedStatus entry = statusCache.getEntry(serviceName);
        DataService service = dsService._getByName(serviceName);

        if(entry != null &&
           service != null &&
           entry.recordPending())
        {
          updateCachedStatus(service, entry);
        }
      }
    } catch (HubRuntimeException e) {
      log.error("Cannot refresh liveness connection cache", e);
    }
  }

  private static void updateCachedStatus(DataService service, CachedStatus entry)
  {
    boolean serviceAccessible = false;
    String detail = null;

    // Throwable is caught so a failing check still records an outcome and resets the pending
    // state.
    try {
      serviceAccessible =
          MetaDataEndPointRegistry.getInstance().confirmAccessible(service, entry.getLogWriter());
    } catch (DataServiceAccessException e) {
      log.info("DataServiceAccess failure", e);
      detail = e.getMessage();
    } catch (Throwable t) {
      log.error("Unexpected error while checking if accessible", t);
    }

    // A RightNow connection without a stored password records NO_PASSWORD whatever the check
    // returned.
    if (service.isRightNowType() && service.getEncodedServicePassword() == null) {
      entry.recordNoPassword();
    } else if(!serviceAccessible) {
      if(detail != null) {
        // Newlines are flattened so the detail stays on one line, e.g. "bad\nurl" becomes "bad
        // url". A false result or an unexpected error gets the generic text instead.
        detail = detail.replace("\n", " ");
        entry.recordFailure(detail);
      }
      else {
        entry.recordFailure("Access test failed");
      }
    }
    else {
      entry.recordSuccess();
    }
  }

  public static CachedStatus getStatus(DataService service)
  {
    // Null when no entry exists for the name.
    return ConnectionStatusCache.getInstance().getEntry(service.getName());
  }

  public static void clear()
  {
    ConnectionStatusCache.getInstance().clear();
  }
}
