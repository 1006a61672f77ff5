package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;

import java.util.List;

/**
 * An element on an Interview Screen that accepts input from the user and sends it to the InterviewSession.
 *
 */
public interface InputInterviewControl extends InterviewControl
{
  /**
   * The value type of this control
   *
   * @return The value type for this Control
   * @see com.oracle.determinations.interview.engine.screens.template.InputControlTemplate#getValueType()
   */
  public abstract byte getValueType();

  /**
   * The default value defined for this Control or null
   *
   * @return The default value or null
   */
  public abstract Object getDefaultValue();

  /**
   * Whether this Control is mandatory in the Interview Screen
   *
   * @return true if input is mandatory
   */
  public abstract boolean isMandatory();

  /**
   * Whether this Control is read-only on the Interview Screen
   *
   * @return true if this Control is read-only
   */
  public abstract boolean isReadOnly();

  /**
   * Get the value this Control
   *
   * @return value for this Control in the current InterviewSession
   */
  public abstract Object getValue();

  /**
   * Set the value for this Control
   *
   * @param value The new value for this control
   */
  public abstract void setValue(Object value);

  /**
   * Validates a value according to its {@link #getValueType()}.
   * Does not take mandatory into consideration.
   *
   * @param value Object to validate (may be null)
   * @return true if the value is valid for this controls {@link #getValueType()}
   */
  public abstract boolean isValidValue( Object value );

  /**
   * Get the available List Options for this Control
   *
   * @return List of {@link ListOption} objects associated with the control
   */
  public abstract java.util.List/*<ListOption>*/ getListOptions();

  /**
   * Retrieves the radio button selection style if defined.
   *
   * @return The radio button selection style
   */
  public abstract String getSelectionStyle();

  /**
   * Retrieves the Attribute represented by this Control, if it is Attribute-based
   *
   * @return The Attribute represented by this InputInterviewControl or null
   */
  public abstract Attribute getAttribute();

  /** @return how the value is entered (the screen file's input-type, e.g. Textbox, Dropdown) */
  public String getInputType();

  /** @return the hint shown in the empty input (control property "hint-text"), or "" */
  public String getHintText();

  /** @return true if the value is chosen from list options */
  public boolean isListInputType();

  /** @return the list options shown now (visible ones), or null if the input has no list */
  public List<ListOption> getCurrentListOptions();

  /** @return all list options, or null if the input has no list */
  public List<ListOption> getAllListOptions();

  public boolean getButtonLayoutHorizontal();

  public String getLeftCaption();

  public String getRightCaption();

  public String getCheckedImageFile();

  public String getCheckedImageURL();

  public String getUncheckedImageFile();

  public String getUncheckedImageURL();

  /** @return true if the control's caption is not shown (control property "hide-caption") */
  public boolean hideCaption();

  /** @return the filter of the list options by another input's value, or null */
  public ListOptionFilter getOptionFilter();

  /** @return premises that hide particular list options, by option value (none by default) */
  public java.util.Map<Object, StateExpression> getEnumValVisExpressions();
}
