/*
 * A mutable bean holding one saved project version's fields, plus the sorted set of collection
 * names it belongs to. isActivatable needs both the activatable flag and a snapshot id before it
 * returns true. Collection names are copied into a fresh sorted set when set and are handed out
 * only as a read-only view.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * One saved version of a project, with the snapshot it was saved with.
 */
public class ProjectVersion implements HubCollectionMember {

  private int id;
  private int projectId;
  private String name;
  private int versionNumber;
  private String description;
  private Date creationDate;
  private String creatorUserName;
  /**
   * Null means there is no snapshot, and isActivatable then returns false whatever the activatable
   * flag says.
   */
  private Integer snapshotId;
  private Integer moduleVersionId;
  private SnapshotMeta snapshotMeta;
  private String warning;
  /**
   * Defaults to true, so a version reads as activatable once a snapshot id is set, unless
   * setActivatable(false) was called.
   */
  private boolean activatable = true;
  /**
   * A TreeSet, so names stay in natural string order and each appears once.
   */
  private Set<String> collectionNames = new TreeSet<String>();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getProjectId() {
    return projectId;
  }

  public void setProjectId(int projectId) {
    this.projectId = projectId;
  }

  /** The project's name. */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getVersionNumber() {
    return versionNumber;
  }

  public void setVersionNumber(int versionNumber) {
    this.versionNumber = versionNumber;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(Date creationDate) {
    this.creationDate = creationDate;
  }

  public String getCreatorUserName() {
    return creatorUserName;
  }

  public void setCreatorUserName(String creatorUserName) {
    this.creatorUserName = creatorUserName;
  }

  public Integer getSnapshotId() {
    return snapshotId;
  }

  public void setSnapshotId(Integer snapshotId) {
    this.snapshotId = snapshotId;
  }

  public Integer getModuleVersionId() {
    return moduleVersionId;
  }

  public void setModuleVersionId(Integer moduleVersionId) {
    this.moduleVersionId = moduleVersionId;
  }

  public SnapshotMeta getSnapshotMeta() {
    return snapshotMeta;
  }

  public void setSnapshotMeta(SnapshotMeta snapshotMeta) {
    this.snapshotMeta = snapshotMeta;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }

  /** Whether this version can be activated as a deployment (it has a compiled snapshot). */
  public boolean isActivatable() {
    // For example, a true flag with snapshot id 7 gives true, a true flag with a null snapshot id
    // gives false, and a false flag with snapshot id 7 gives false.
    return activatable && snapshotId != null;
  }

  public void setActivatable(boolean activatable) {
    this.activatable = activatable;
  }

  @Override
  public Set<String> getCollectionNames() {
    // The view wraps the set held now. A later setCollectionNames swaps in a new set, so a view
    // fetched earlier keeps showing the old names.
    return Collections.unmodifiableSet(collectionNames);
  }

  public void setCollectionNames(Set<String> collectionNames) {
    // Copying means later changes to the caller's set do not reach this version. A null argument
    // becomes an empty set rather than a null field.
    this.collectionNames = collectionNames == null ? new TreeSet<String>() : new TreeSet<String>(collectionNames);
  }
}
