package com.oracle.determinations.interview.engine.screens;

/**
 * An InterviewControl subtype for handling interview controls for capture of date inputs
 */
public final class DateInputInterviewControl extends LocalAbstractInputInterviewControl implements InputInterviewControl
{
  /**
   * Single input (d) mode input style
   */
  public static final String  INPUT_STYLE_SINGLE_INPUT = "d";
  
  /**
   * Drop down select (ymd) mode for input capture
   */
  public static final String  INPUT_STYLE_DROPDOWNS = "ymd";
  
  /**
   * inputStyle indicates the style of input control that should be rendered.
   */
  private String inputStyle;

  void doAdditionalInitialisation()
  {
    super.doAdditionalInitialisation();
    
    
    // Uses the same "__input-style" property as the date/time control, but defaults to the single
    // input style "d".
    inputStyle = this.controlTemplate.getControlProperty(DateTimeInputInterviewControl.INPUT_STYLE_PROPERTY, INPUT_STYLE_SINGLE_INPUT).toString();    
  }

  /**
   * @return Returns the inputStyle.
   */
  public String getInputStyle()
  {
    return inputStyle;
  }

  /** First year offered (control property "year-start"; default 100 years ago). */
  public int getYearStart()
  {
    return ((Integer) this.controlTemplate.getControlProperty("year-start",
        new Integer(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 100))).intValue();
  }

  /** Last year offered (control property "year-end"; default 10 years ahead). */
  public int getYearEnd()
  {
    return ((Integer) this.controlTemplate.getControlProperty("year-end",
        new Integer(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 10))).intValue();
  }

  public String getDayHintText()
  {
    return (String) this.controlTemplate.getControlProperty("day-hint-text", "");
  }

  public String getMonthHintText()
  {
    return (String) this.controlTemplate.getControlProperty("month-hint-text", "");
  }

  public String getYearHintText()
  {
    return (String) this.controlTemplate.getControlProperty("year-hint-text", "");
  }
}
