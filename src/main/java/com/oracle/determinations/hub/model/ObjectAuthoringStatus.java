package com.oracle.determinations.hub.model;

/**
 * The lock state of one project object: the work site holding it (null when unlocked) and
 * whether another site's lock is overridden.
 */
public class ObjectAuthoringStatus {

  private final String objectName;
  private final WorkSite workSite;
  private boolean override;

  public ObjectAuthoringStatus(String objectName, WorkSite workSite) {
    this.objectName = objectName;
    this.workSite = workSite;
  }

  public String getObjectName() {
    return objectName;
  }

  public WorkSite getWorkSite() {
    return workSite;
  }

  public boolean isOverride() {
    return override;
  }

  public void setOverride(boolean override) {
    this.override = override;
  }
}
