/*
 * Exposes a last-modified time, as a long, for an action.
 */
package com.oracle.determinations.hub.web.action;

public interface CachingAction {
  public long getLastModified();
}
