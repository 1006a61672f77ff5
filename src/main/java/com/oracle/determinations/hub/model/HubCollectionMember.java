package com.oracle.determinations.hub.model;

import java.util.Set;

/**
 * An object that belongs to one or more collections (workspaces); permissions are checked
 * against these.
 */
public interface HubCollectionMember {

  public Set<String> getCollectionNames();
}
