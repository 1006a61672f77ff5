/*
 * A mutable bean for a project. Its collection names are kept in a sorted TreeSet, so the first
 * name is the alphabetically smallest.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * A project saved to the hub's repository, with its latest version.
 */
public class Project implements HubCollectionMember {

  private int id;
  private String name;
  private String description;
  private Date lastUpdated;
  private ProjectVersion latestVersion;
  /**
   * Starts at -1, not 0, until setLatestVersionNumber stores a value.
   */
  private int latestVersionNumber = -1;
  private Set<String> collectionNames = new TreeSet<String>();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public ProjectVersion getLatestVersion() {
    return latestVersion;
  }

  public void setLatestVersion(ProjectVersion latestVersion) {
    this.latestVersion = latestVersion;
  }

  public int getLatestVersionNumber() {
    return latestVersionNumber;
  }

  public void setLatestVersionNumber(int latestVersionNumber) {
    this.latestVersionNumber = latestVersionNumber;
  }

  @Override
  public Set<String> getCollectionNames() {
    // A read-only view, so callers change the collections only through setCollectionNames.
    return Collections.unmodifiableSet(collectionNames);
  }

  public void setCollectionNames(Set<String> collectionNames) {
    // Copies into a new TreeSet, so later changes to the caller's set don't reach the project, and
    // null gives an empty set.
    this.collectionNames = collectionNames == null ? new TreeSet<String>() : new TreeSet<String>(collectionNames);
  }

  /** The project's workspace: its first collection, or null. */
  public String getCollection() {
    // With the names {"Sales", "Billing"}, the sorted order gives "Billing"; an empty set gives
    // null.
    return collectionNames.isEmpty() ? null : collectionNames.iterator().next();
  }
}
