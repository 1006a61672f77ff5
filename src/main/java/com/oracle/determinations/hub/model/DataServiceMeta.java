package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * When a set of stored rows (connections, certificates, keys) last changed and how many there
 * are; the runtime monitor compares these to see when to reload.
 */
public class DataServiceMeta {

  public static final DataServiceMeta EMPTY = new DataServiceMeta(new Date(0), 0);

  private final Date lastModified;
  private final int count;

  public DataServiceMeta(Date lastModified, int count) {
    this.lastModified = lastModified == null ? new Date(0) : lastModified;
    this.count = count;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public int getCount() {
    return count;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DataServiceMeta)) {
      return false;
    }
    DataServiceMeta other = (DataServiceMeta) o;
    return count == other.count && lastModified.getTime() == other.lastModified.getTime();
  }

  @Override
  public int hashCode() {
    return Long.hashCode(lastModified.getTime()) * 31 + count;
  }

  @Override
  public String toString() {
    return "DataServiceMeta { lastModified = " + lastModified + ", count = " + count + " }";
  }
}
