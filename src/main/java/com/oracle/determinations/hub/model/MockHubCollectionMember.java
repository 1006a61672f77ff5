package com.oracle.determinations.hub.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A stand-in collection member carrying a value (an id, a channel set, ...) so that a
 * permission check can run for an object that is not loaded.
 */
public class MockHubCollectionMember<T> implements HubCollectionMember {

  private final T data;
  private final Set<String> collectionNames;

  public MockHubCollectionMember(T data, Collection<String> collectionNames) {
    this.data = data;
    this.collectionNames = collectionNames == null ? Collections.<String>emptySet() : new HashSet<String>(collectionNames);
  }

  /** A member with no data, only collections. */
  public MockHubCollectionMember(Collection<String> collectionNames) {
    this(null, collectionNames);
  }

  public T getData() {
    return data;
  }

  @Override
  public Set<String> getCollectionNames() {
    return Collections.unmodifiableSet(collectionNames);
  }
}
