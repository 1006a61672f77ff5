package com.oracle.determinations.hub.model;

/**
 * A screen of an interview as the statistics know it: its id (GUID), title, order and what
 * submitting it does.
 */
public class SessionScreenTemplate {

  private Integer id;
  private final String guid;
  private final String title;
  private final SessionScreenActionType action;
  private final int order;

  public SessionScreenTemplate(String guid, String title, SessionScreenActionType action, int order) {
    this.guid = guid;
    this.title = title;
    this.action = action;
    this.order = order;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getGuid() {
    return guid;
  }

  public String getTitle() {
    return title;
  }

  public SessionScreenActionType getAction() {
    return action;
  }

  public int getOrder() {
    return order;
  }

  public boolean isStopAction() {
    return action == SessionScreenActionType.STOP;
  }
}
