package com.oracle.determinations.interview.engine.screens;

/**
 * This interview control is used specifically for the recording of time input
 * values.
 */
public class TimeOfDayInputInterviewControl
    extends LocalAbstractInputInterviewControl
    implements InputInterviewControl {
    /** The time is on a single text field in the standard format. */
    public static final String INPUT_STYLE_SINGLE_INPUT = "t";
    
    /** Drop down selections are provided. */
    public static final String INPUT_STYLE_DROPDOWNS = "hms";
    
    /** Drop down selections are provided without seconds. */
    public static final String INPUT_STYLE_DROPDOWNS_SIMPLE = "hm";
    
    /** The style in which the time should be presented. */
    private String inputStyle;
    
    /** The number of minutes between selectable times. */
    private int minuteIncrement;
    
    /** The number of seconds between selectable times. */
    private int secondIncrement;
    
    /**
     * Perform post-initialisation tasks (such as related control creation).
     */
    @Override
    void doAdditionalInitialisation() {
        // The input style defaults to "t", and toString accepts any property type, so values
        // outside the three constants are kept. Both increments default to 1 and are not
        // range-checked, so zero or negative values pass through. A non-Integer value fails its
        // cast.
        super.doAdditionalInitialisation();
        
        // Obtain the style of input
        inputStyle = controlTemplate.getControlProperty(
            DateTimeInputInterviewControl.INPUT_STYLE_PROPERTY,
            INPUT_STYLE_SINGLE_INPUT
        ).toString();
        
        // Get the minute increment that is required
        minuteIncrement = ((Integer)controlTemplate.getControlProperty(
            DateTimeInputInterviewControl.MINUTE_INCREMENT_PROPERTY, 
            new Integer(1)
        )).intValue();
        
        // Get the second increment that is required
        secondIncrement = ((Integer)controlTemplate.getControlProperty(
            DateTimeInputInterviewControl.SECOND_INCREMENT_PROPERTY, 
            new Integer(1)
        )).intValue();
    }
    
    /**
     * Gets the input style that the interview control is to use.
     * @return      the input style for the control
     */
    public String getInputStyle() {
        return inputStyle;
    }
    
    /**
     * Gets the difference in minutes between successive available selection 
     * values.
     * @return		the minute increment
     */
    public int getMinuteIncrement() {
        return minuteIncrement;
    }

    
    /**
     * Gets the difference in minutes between successive available selection 
     * values.
     * @return		the minute increment
     */
    public int getMinuateIncrement() {
        // This returns the same value as getMinuteIncrement.
        return minuteIncrement;
    }

    
    /**
     * Gets the difference in seconds between successive available selection 
     * values.
     * @return      the second increment
     */
    public int getSecondIncrement() {
        return secondIncrement;
    }
}
