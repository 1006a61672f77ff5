/*
 * Collects the inclusion records for one project, whose name is fixed at construction. add builds
 * each record with that name filled in, stores it, and returns it so the caller can still set its
 * warning.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The inclusions of the versions of one project.
 */
public class ProjectInclusions {

  private final String projectName;
  /**
   * Kept in the order of the add calls. Duplicates are not checked, so adding the same inclusion
   * twice lists it twice.
   */
  private final List<ProjectVersionInclusionMember> inclusions = new ArrayList<ProjectVersionInclusionMember>();

  public ProjectInclusions(String projectName) {
    this.projectName = projectName;
  }

  public String getProjectName() {
    return projectName;
  }

  public ProjectVersionInclusionMember add(int projectVersion, String inclusionName, int inclusionVersion, int inclusionLatestVersion) {
    ProjectVersionInclusionMember member = new ProjectVersionInclusionMember(projectName, projectVersion, inclusionName, inclusionVersion, inclusionLatestVersion);
    inclusions.add(member);
    return member;
  }

  public List<ProjectVersionInclusionMember> getAllInclusions() {
    // This is a read-only view, not a copy, so it shows records added after it was fetched.
    return Collections.unmodifiableList(inclusions);
  }
}
