package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One screen of an interview, owning an ordered list of controls. Fields other than id, type and
 * context are filled by package setters after construction.
 */
public final class ScreenTemplate implements ControlTemplateContainer {
  private String title  = "";

  private String id;
  private InterviewScreenType type;
  private boolean isAutomatic = false;
  /**
   * Null until setCustomProperties is called; auto screens set an empty map.
   */
  private Map customProperties;
  private Entity context;
  private List controls = new ArrayList();
  private Attribute screenAttr = null;

  ScreenTemplate(Entity entity, InterviewScreenType type, String id) {
    this.type = type;
    this.id = id;
    this.context = entity;
  }

  public Attribute getScreenAttribute() { return this.screenAttr; }
  public String getId() { return this.id; }
  public InterviewScreenType getScreenType() { return this.type; }
  public String getTitle() { return this.title; }
  public boolean isAutomatic() { return this.isAutomatic; }
  public Map getCustomProperties() { return this.customProperties; }
  public Entity getContext() { return this.context; }
  /**
   * Read-only view; controls are added only through addControl.
   */
  public List getControls() { return Collections.unmodifiableList(this.controls); }

  /**
   * Sets the container before adding, so every listed control points back at this screen.
   */
  void addControl(ControlTemplate ctrl) {
    ctrl.setContainer(this);
    this.controls.add(ctrl);
  }

  void setCustomProperties(Map customProperties) { this.customProperties = customProperties; }
  void setAutomatic(boolean automatic) { this.isAutomatic = automatic; }
  void setTitle(String title) { this.title = title; }
  void setScreenAttribute(Attribute attr) { this.screenAttr = attr; }
}
