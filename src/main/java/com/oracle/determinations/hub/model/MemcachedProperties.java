package com.oracle.determinations.hub.model;

/**
 * The memcached settings of the hub (config properties memcached_enabled, memcached_serverList,
 * memcached_keyPrefix).
 */
public class MemcachedProperties {

  private final boolean enabled;
  private final String serverList;
  private final String keyPrefix;

  public MemcachedProperties(boolean enabled, String serverList, String keyPrefix) {
    this.enabled = enabled;
    this.serverList = serverList;
    this.keyPrefix = keyPrefix;
  }

  /** Missing properties read as disabled, with no servers and no prefix. */
  public static MemcachedProperties getFromProperties(Property enabled, Property serverList, Property keyPrefix) {
    return new MemcachedProperties(
        enabled != null && !enabled.isValueNull() && enabled.getBooleanValue(),
        serverList == null ? null : serverList.getStringValue(),
        keyPrefix == null ? null : keyPrefix.getStringValue());
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getServerList() {
    return serverList;
  }

  public String getKeyPrefix() {
    return keyPrefix;
  }

  /** Valid when there is a server list to connect to. */
  public boolean isValid() {
    return serverList != null && !serverList.trim().isEmpty();
  }
}
