package com.oracle.determinations.interview.engine.screens;

/**
 * An InterviewControl subtype for handling interview controls for capture of date / time inputs
 * 
 * <P>Input style can be chosen from a selection of input modes with defaults supplied when the 
 * property '__input-style' is not present in a controls optional properties. Possible values are:
 * <ul>
 * <li>dt - a single date/time input (default)
 * <li>d|t - a date, time dual input box
 * <li>ymd|hms - a year, month, day and hour, minute, second select drop downs
 * <li>ymd|hm - a year, month, day and hour, minute select drop downs.
 * </ul>
 */
public final class DateTimeInputInterviewControl extends LocalAbstractInputInterviewControl implements InputInterviewControl
{
  /**
   * Single input (dt) mode input style
   */
  public static final String  INPUT_STYLE_SINGLE_INPUT = "dt";
  
  /**
   * Pipe separated date time input (d|t)
   */
  public static final String  INPUT_STYLE_TWO_INPUT = "d|t";
  
  /**
   * Drop down select (ymd | hms) mode for input capture
   */
  public static final String  INPUT_STYLE_DROPDOWNS = "ymd|hms";

  /**
   * Drop down select (ymd | hm) mode for input capture
   */
  public static final String  INPUT_STYLE_DROPDOWNS_SIMPLE = "ymd|hm";
  
  /**
   * control property used to set the input capture style.
   */
  static String INPUT_STYLE_PROPERTY = "__input-style";
  
  /**
   * control property giving the step between minutes when displaying the select boxes.
   */
  static String MINUTE_INCREMENT_PROPERTY = "__minute-increment";
  
  /**
   * control property giving the step between seconds when displaying the select boxes.
   */
  static String SECOND_INCREMENT_PROPERTY = "__second-increment";  
  
  /**
   * inputStyle indicates the style of input control that should be rendered.
   */
  private String inputStyle;
  
  /**
   * Step between minutes in the select boxes, read from MINUTE_INCREMENT_PROPERTY.
   */
  private int minuteIncrement;
  
  private int secondIncrement;

  void doAdditionalInitialisation()
  {
    super.doAdditionalInitialisation();
    
    // Defaults to the single input style "dt" when the property is absent.
    this.inputStyle = this.controlTemplate.getControlProperty(INPUT_STYLE_PROPERTY, INPUT_STYLE_SINGLE_INPUT).toString();    
    
    // The casts require Integer property values. Both steps default to 1, which lists every minute
    // and every second.
    this.minuteIncrement = ((Integer)this.controlTemplate.getControlProperty(MINUTE_INCREMENT_PROPERTY, new Integer(1))).intValue();
    this.secondIncrement = ((Integer)this.controlTemplate.getControlProperty(SECOND_INCREMENT_PROPERTY, new Integer(1))).intValue();
    
  }

  /**
   * @return Returns the inputStyle.
   */
  public String getInputStyle()
  {
    return inputStyle;
  }

  /**
   * @return Returns the minuteIncrement.
   */
  public int getMinuteIncrement()
  {
    return minuteIncrement;
  }
  
  /**
   * @return Returns the minuteIncrement (alternative accessor method).
   */
  public int getMinuateIncrement()
  {
    // Returns the same value as getMinuteIncrement.
    return minuteIncrement;
  }  

  /**
   * @return Returns the secondIncrement.
   */
  public int getSecondIncrement()
  {
    return secondIncrement;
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
