/*
 * Per-tenant map from connection name to CachedStatus, with every operation synchronized on the
 * cache. Removing or replacing an entry marks the old one DELETED, so holders of the old object
 * stop scheduling checks for it.
 */
package com.oracle.determinations.hub.runtime.livecache;

import com.oracle.determinations.hub.io.BackgroundConnectionStatusLogWriter;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class ConnectionStatusCache
{
  public static ConnectionStatusCache getInstance()
  {
    return TenantSingletons.getTenantSingleton(ConnectionStatusCache.class);
  }

  private final Map<String, CachedStatus> entries = new HashMap<>();

  synchronized CachedStatus getEntry(String connName)
  {
    return entries.get(Objects.requireNonNull(connName));
  }

  synchronized CachedStatus getOrMakeEntry(String connName)
  {
    CachedStatus entry = entries.get(Objects.requireNonNull(connName));

    // A DELETED entry is treated as absent and replaced by a fresh one with a new log writer.
    if(entry == null ||
       entry.isDeleted())
    {
      entry = new CachedStatus(connName, new BackgroundConnectionStatusLogWriter());
      entries.put(connName, entry);
    }

    return entry;
  }

  synchronized CachedStatus replaceEntry(String connName) {
    CachedStatus existing = entries.get(connName);
    ConnectionStatusLogWriter logWriter;

    // Unlike getOrMakeEntry, the new entry keeps the old log writer; the old entry is marked
    // DELETED.
    if(existing != null) {
      logWriter = existing.getLogWriter();
      existing.recordDeleted();
    } else {
      logWriter = new BackgroundConnectionStatusLogWriter();
    }
    CachedStatus entry = new CachedStatus(connName, logWriter);

    entries.put(connName, entry);

    return entry;
  }

  synchronized void deleteEntry(String connName)
  {
    // A name that is not present is ignored.
    CachedStatus existing = entries.remove(connName);

    if(existing != null) {
      existing.recordDeleted();
    }
  }

  synchronized Set<String> names()
  {
    // Returns a sorted copy, so callers may remove names from it without touching the map.
    return new TreeSet<>(entries.keySet());
  }

  synchronized void clear()
  {
    for(CachedStatus existing : entries.values()) {
      existing.recordDeleted();
    }
    entries.clear();
  }
}
