/*
 * Holds the screen templates recorded for one deployment and deployment version, in the order they
 * were added. The id stays null until setId is called. Callers read the list only as an
 * unmodifiable view. getScreenTemplateByScreenGuid looks up a screen by a linear scan and returns
 * the first match.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The screens of one deployment version's interview, against which session statistics are
 * recorded.
 */
public class SessionStatisticsTemplate {

  private Integer id;
  private final int deploymentId;
  private final int deploymentVersionId;
  /**
   * Only the add methods change this list. Duplicates are kept, so a GUID lookup returns the
   * earliest one added.
   */
  private final List<SessionScreenTemplate> screenTemplates = new ArrayList<SessionScreenTemplate>();

  public SessionStatisticsTemplate(int deploymentId, int deploymentVersionId) {
    this.deploymentId = deploymentId;
    this.deploymentVersionId = deploymentVersionId;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public int getDeploymentId() {
    return deploymentId;
  }

  public int getDeploymentVersionId() {
    return deploymentVersionId;
  }

  public void addScreenTemplate(SessionScreenTemplate screenTemplate) {
    screenTemplates.add(screenTemplate);
  }

  public void addAllScreenTemplates(Collection<SessionScreenTemplate> templates) {
    // A null collection adds nothing instead of throwing.
    if (templates != null) {
      screenTemplates.addAll(templates);
    }
  }

  public List<SessionScreenTemplate> getScreenTemplates() {
    return Collections.unmodifiableList(screenTemplates);
  }

  /** The screen with this GUID, or null. */
  public SessionScreenTemplate getScreenTemplateByScreenGuid(String guid) {
    for (SessionScreenTemplate t : screenTemplates) {
      // Screens with a null GUID are skipped. A null argument never matches, because equals(null)
      // is false.
      if (t.getGuid() != null && t.getGuid().equals(guid)) {
        return t;
      }
    }
    return null;
  }
}
