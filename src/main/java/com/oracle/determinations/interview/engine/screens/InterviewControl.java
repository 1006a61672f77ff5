package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.Map;

/**
 * Identifies something as an Interview Screen control.
 * 
 */
public interface InterviewControl
{
  /**
   * Returns the unique identifier of this control.
   *
   * @return this Control's identifier
   */
  public String getId();

  /**
   * Gets the raw text for this Control
   *
   * @return Raw text, possibly with tags such as ~ATTR1~ yet to be substituted or null
   */
  public String getRawText();

  /**
   * Retrieves this Controls text
   *
   * @return Text for this Control with substitutions in place
   */
  public String getText();

  /**
   * Determines if this Controls content type is HTML or Text
   *
   * @return true only if HTML is to be expected in {@link #getText}
   */
  public boolean isHTML();

  /**
   * Returns the inline CSS style to apply to this Control
   *
   * @return In-line CSS style attributes to apply to the Control (never null)
   */
  public String getCSSStyle();

  /**
   * Returns the name of the CSS class to apply to this Control
   * 
   * @return User defined CSS class name to apply to the Control (never null)
   */
  public String getCSSClass();

  /**
   * Returns the CSS style to apply to the text of this Control
   * 
   * @return In-line CSS style attributes to apply to the text (or null for default style)
   */
  public String getTextStyle();

  /**
   * Returns whether this Control is logically visible or not.
   * 
   * @return true if the control is visible
   */
  public boolean isVisible();

  /**
   * Retrieves this Controls parent.
   *
   * @return This Control's parent
   */
  public InterviewControlContainer getParent();

  /**
   * Retrieves this Controls screen.
   *
   * @return This Control's screen
   */
  public InterviewScreen getScreen();

  /**
   * Returns a read-only map of properties for this Control
   *
   * @return Map of Property objects defined for this Control
   */
  Map/*<PropertyKey,String>*/ getProperties();

  /**
   * The simplest way to retrieve a Property from this Control.
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @return The property value or null
   */
  String getPropertyValue( String propName );

  /**
   * The simplest way to retrieve a Property from this Control.
   * This signature permits a default value
   * While this method is useful, it should be noted that properties are not strongly typed.
   *
   * @param propName The name of the property to lookup
   * @param defaultValue The property value to return if not defined
   * @return The property value or the defaultValue param
   */
  String getPropertyValue( String propName, String defaultValue );

  /**
   * @return the entity instance this control works on
   */
  public InterviewInstanceIdentifier getContext();

  /**
   * @return the interview session of this control's screen
   */
  public InterviewSession getInterviewSession();

  /**
   * @return the state of this control (HIDDEN also when a containing control is hidden)
   */
  public ControlState getControlState();

  /**
   * @return true if the control is shown but can not be changed
   */
  public boolean isReadOnly();

  /**
   * @return true if the control is shown and its value can be changed
   */
  public boolean isEditable();

  /**
   * @return true if the control is editable and must be given a value
   */
  public boolean isMandatory();

  /**
   * @return the template the control was made from
   */
  public ControlTemplate getControlTemplate();

  /**
   * @return the control's state rule, bound to its entity instance
   */
  public ControlStateRule getControlStateRule();

  /**
   * @return the width the screen file gives the control (control property "width"), or null
   */
  public String getControlWidth();

  /**
   * @return the URL of a custom renderer for the control (control property "custom-render-url"), or null
   */
  public String getCustomRenderURL();

}
