/*
 * An immutable record of one project, at a pinned version, that a given version of another project
 * includes, together with the latest version of that included project for comparison. Only the
 * warning can change after construction. isInclusionUpToDate compares the pinned version with the
 * latest version.
 */
package com.oracle.determinations.hub.model;

/**
 * A project (inclusion) that one version of another project includes, and whether the included
 * version is the latest.
 */
public class ProjectVersionInclusionMember {

  private final String projectName;
  private final int projectVersion;
  private final String inclusionName;
  private final int inclusionVersion;
  private final int inclusionLatestVersion;
  /**
   * This is the only mutable field; it stays null until setWarning is called.
   */
  private String warning;

  public ProjectVersionInclusionMember(String projectName, int projectVersion, String inclusionName, int inclusionVersion, int inclusionLatestVersion) {
    this.projectName = projectName;
    this.projectVersion = projectVersion;
    this.inclusionName = inclusionName;
    this.inclusionVersion = inclusionVersion;
    this.inclusionLatestVersion = inclusionLatestVersion;
  }

  public String getProjectName() {
    return projectName;
  }

  public int getProjectVersion() {
    return projectVersion;
  }

  public String getInclusionName() {
    return inclusionName;
  }

  public int getInclusionVersion() {
    return inclusionVersion;
  }

  /** -1 when the included project is not in the repository. */
  public int getInclusionLatestVersion() {
    return inclusionLatestVersion;
  }

  public boolean isInclusionUpToDate() {
    // A latest version of -1 counts as up to date because there is nothing to compare against.
    // With pinned 3 and latest 5 the result is false; with pinned 5 or 6 and latest 5 it is true.
    return inclusionLatestVersion == -1 || inclusionVersion >= inclusionLatestVersion;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }
}
