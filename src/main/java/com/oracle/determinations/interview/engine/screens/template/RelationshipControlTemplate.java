/*
 * Holds the settings for a control that collects a relationship's targets. It stores the
 * relationship, the target entity's identifying attribute and a select style. It also stores an
 * optional filter attribute and an optional filter relationship, each with a default-visibility
 * flag. Setters are package-private, so code in this package fills the values in and callers
 * elsewhere only read them. Both filters start as null with visibility true, and the select style
 * starts empty.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

public final class RelationshipControlTemplate extends ControlTemplate {
  private Relationship rel;

  /**
   * Left null by the registry's automatic relationship screens when the target entity has no
   * identifying attribute.
   */
  private Attribute identifyingAttr;
  private Attribute filterAttr = null;
  private boolean attrFltrDefault = true;
  private boolean relFltrDefault = true;
  private Relationship filterRel = null;

  /**
   * The registry's automatic screens set this to "Dropdown" for single-target relationships and
   * "Checkboxes" for others.
   */
  private String selectStyle = "";

  RelationshipControlTemplate(ScreenTemplate screen, ControlType type) {
    super(screen, type);
  }

  public Relationship getRelationship() { return this.rel; }
  public String getSelectStyle() { return this.selectStyle; }

  public Attribute getIdentifyingAttribute() { return this.identifyingAttr; }
  public Attribute getFilterAttribute() { return this.filterAttr; }
  public boolean isAttributeFilterVisibleDefault() { return this.attrFltrDefault; }
  public Relationship getFilterRelationship() { return this.filterRel; }
  public boolean isRelationshipFilterVisibleDefault() { return this.relFltrDefault; }

  void setAttributeFilterDefault(boolean visDefault) { this.attrFltrDefault = visDefault; }
  void setRelFilterDefault(boolean visDefault) { this.relFltrDefault = visDefault; }
  void setFilterRelationship(Relationship filterRel) { this.filterRel = filterRel; }
  void setFilterAttribute(Attribute filterAttr) { this.filterAttr = filterAttr; }
  void setIdentifyingAttribute(Attribute identifyingAttr) { this.identifyingAttr = identifyingAttr; }
  void setSelectStyle(String selectStyle) { this.selectStyle = selectStyle; }
  void setRelationship(Relationship rel) { this.rel = rel; }
}
