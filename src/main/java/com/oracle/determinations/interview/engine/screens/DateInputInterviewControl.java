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

  /**
   * First year offered (control property "year-start"): a year, or an offset from the current
   * year such as "-100" or "0"; default "-100".
   */
  public String getYearStart()
  {
    return this.controlTemplate.getControlProperty("year-start", "-100").toString();
  }

  /**
   * Last year offered (control property "year-end"): a year, or an offset from the current year
   * such as "+10"; default "+10".
   */
  public String getYearEnd()
  {
    return this.controlTemplate.getControlProperty("year-end", "+10").toString();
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
