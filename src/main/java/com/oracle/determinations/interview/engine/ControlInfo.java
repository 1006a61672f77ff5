/*
 * Binds one screen control template to the entity instance it edits and links it into a tree of
 * controls through its parent and children. A ControlAnalysis builds these nodes parent-first,
 * then walks them backwards to call setControlState on each. Until that state is set, the
 * visibility, read-only and mandatory queries throw, and only the template, instance, identifier
 * and links are usable.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.ArrayList;
import java.util.List;

class ControlInfo {
  private final ControlTemplate ctrl;
  private final EntityInstance instance;
  private final InterviewInstanceIdentifier instanceIdentifier;
  /**
   * Null until setControlState runs; the null checks below rely on this.
   */
  private ControlState controlState = null;
  private final ControlInfo parent;
  private final List<ControlInfo> children = new ArrayList<ControlInfo>();
  private final ControlAnalysis owner;
  
  ControlInfo(ControlTemplate ctrl, ControlInfo parent, ControlAnalysis owner, EntityInstance instance) {
    super();
    this.ctrl = ctrl;
    this.instance = instance;
    this.owner = owner;
    this.instanceIdentifier = new InterviewInstanceIdentifier(instance);
    this.parent = parent;
    
    if (parent != null) {
      // Registering with the parent here builds the children list as nodes are created, which
      // ControlAnalysis later uses to decide relevance from a container's children.
      parent.children.add(this);
    }
  }

  /**
   * The source control the ControlInfo originated from
   * @return The control as implied
   */
  public ControlTemplate getCtrl() {
    return ctrl;
  }

  /**
   * The instance the control belongs to
   * @return The instance as described
   */
  public EntityInstance getInstance() {
    return instance;
  }

  /**
   * The instance identifier for the owning instance
   * @return The instance identifier of the associated instance
   */
  public InterviewInstanceIdentifier getInstanceIdentifier() {
    return instanceIdentifier;
  }

  /**
   * The state of the control
   * @return The control state (visibility, enabled, etc)
   */
  public ControlState getControlState() {
    return controlState;
  }
  
  public ControlAnalysis getOwner() {
    return owner;
  }

  void setControlState(ControlState controlState) {
    this.controlState = controlState;
  }

  public ControlInfo getParent() {
    return parent;
  }

  public List<ControlInfo> getChildren() {
    return children;
  }
  
  public boolean isVisible() {
    if (this.controlState == null) {
      throw new IllegalArgumentException("State has not been calculated yet");
    }

    // Visibility cascades up the parent chain: a child whose own state is ENABLED is still
    // invisible if any ancestor is HIDDEN.
    return (this.controlState != ControlState.HIDDEN)
    && ((this.parent == null) || this.parent.isVisible());
  }

  public boolean isReadOnly() {
    if (this.controlState == null) {
      throw new IllegalArgumentException("State has not been calculated yet");
    }

    return (this.controlState == ControlState.READ_ONLY);
  }

  public boolean isMandatory() {
    if (this.controlState == null) {
      throw new IllegalArgumentException("State has not been calculated yet");
    }

    // Only the exact ENABLED state counts as mandatory, so an OPTIONAL or READ_ONLY control, or
    // one under a hidden parent, is not mandatory.
    return (isVisible())
    && (!isReadOnly())
    && (this.controlState == ControlState.ENABLED);
  }

  public boolean isEditable() {
    // This has no null check of its own, but isVisible throws if the state has not been set.
    return (isVisible()) && (!isReadOnly());
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    ControlInfo that = (ControlInfo)o;

    // Equality uses only the template and the instance, so state and parent do not affect it.
    if (this.ctrl != null ? !this.ctrl.equals(that.ctrl) : that.ctrl != null) return false;
    return this.instance != null ? this.instance.equals(that.instance) : that.instance == null;
  }

  @Override
  public int hashCode() {
    int result = (this.ctrl != null ? this.ctrl.hashCode() : 0);
    result = 31 * result + (this.instance != null ? this.instance.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ControlInfo{" +
    "ctrl=" + ctrl +
    ", instanceIdentifier=" + instanceIdentifier +
    ", controlState=" + controlState +
    '}';
  }

}
