package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Decision Report node standing for one entity instance. It is always a leaf with no children,
 * and it is never a duplicate of another node.
 */
public final class EntityDecisionReportNodeInterviewControl implements DecisionReportNodeInterviewControl
{
  private final Entity ent;

	private final InterviewScreen screen;
    private final InterviewControlContainer parent;
	private final InterviewInstanceIdentifier ctx;
    private final String id;
	private final String text;


	/*package*/ EntityDecisionReportNodeInterviewControl(EntityInstance inst, InterviewScreen screen, InterviewControlContainer parent, String id)
	{
      this.ent = inst.getEntity();
		this.screen = screen;
      this.parent = parent;
      this.ctx = new InterviewInstanceIdentifier(inst);
      this.id = id;

		// The caption is resolved once, through the identifier against the screen's session. The
		// screen must therefore already have a session when this runs. Later changes to the
		// instance do not refresh the text.
		EntityInstance entInst = ctx.findEntityInstance(this.screen.getInterviewSession());
		Attribute identifyingAttr = entInst.getEntity().getIdentifyingAttribute();
		// Uses the identifying attribute's formatted value when the entity defines one, and the
		// instance name otherwise.
		text = identifyingAttr != null ? identifyingAttr.getFormattedValue(entInst) : entInst.getName();
	}

	public Entity getEntity() { return ent; }
  public boolean isAlreadyProven() { return false; }
  public DecisionReportNodeInterviewControl getReferenceNode() { return null; }
  public boolean isLeaf() { return true; }
  /**
   * A new empty list is returned on each call, so callers cannot add to a shared list.
   */
  public List getControls() { return new ArrayList(0); }
  /**
   * There are no children, so no id is ever found here.
   */
  public InterviewControl findControl(String id) { return null; }
  /**
   * The context for this control, that is, the Entity Instance.
   * @return the Entity Instance represented
   */
  public InterviewInstanceIdentifier getContext(){ return ctx; }

  /**
   * These three flags are fixed to true for every entity node.
   */
  public boolean isBaseLevel() { return true; }
  public boolean isUserSet() { return true; }
  public boolean isKnown() { return true; }

  /**
   * Returns the unique identifier of this control.
   *
   * @return this Control's identifier
   */
  public String getId() { return id; }

  /**
   * Gets the raw text for this Control
   *
   * @return the text identifying the entity instance
   */
  public String getRawText() { return text; }

  /**
   * Retrieves this Controls text
   *
   * @return the text identifying the entity instance
   */
  public String getText() { return text; }

  /**
   * Determines if this Controls content type is HTML or Text
   *
   * @return true only if HTML is to be expected in {@link #getText}
   */
  public boolean isHTML(){ return false; }

  /**
   * Returns the inline CSS style to apply to this Control
   *
   * @return In-line CSS style attributes to apply to the Control (never null)
   */
  public String getCSSStyle(){ return ""; }

  /**
   * Returns the name of the CSS class to apply to this Control
   *
   * @return User defined CSS class name to apply to the Control (never null)
   */
  public String getCSSClass(){ return ""; }

  /**
   * Returns the CSS style to apply to the text of this Control
   *
   * @return In-line CSS style attributes to apply to the text
   */
  public String getTextStyle(){ return ""; }

  /**
   * Returns whether this Control is logically visible or not.
   *
   * @return true if the control is visible
   */
  public boolean isVisible(){ return true; }

  /**
   * Retrieves this Controls parent.
   *
   * @return This Control's parent
   */
  public InterviewControlContainer getParent(){ return parent; }

  /**
   * Retrieves this Controls screen.
   *
   * @return This Control's screen
   */
  public InterviewScreen getScreen(){ return screen; }

  /**
   * Returns the map of properties of the entity
   *
   * @return Map of Property objects defined for the entity
   */
  public Map/*<PropertyKey,String>*/ getProperties(){ return ent.getProperties(); }

  /**
   * The simplest way to retrieve a Property from this Control.
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @return The property value or null
   */
  public String getPropertyValue( String propName ){ return ent.getPropertyValue(propName); }

  /**
   * The simplest way to retrieve a Property from this Control.
   * This signature permits a default value
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @param defaultValue The property value to return if not defined
   * @return The property value or the defaultValue param
   */
  public String getPropertyValue( String propName, String defaultValue ){ return ent.getPropertyValue(propName, defaultValue); }
}
