package com.oracle.determinations.interview.engine.screens;

/**
 * The interview control used to represent the interview for textual attribute
 * input.
 */
public class TextInputInterviewControl
    extends LocalAbstractInputInterviewControl
    implements InputInterviewControl {

    /** The property used to define the number of lines on the page. */
    public static final String LINES_PROP = "lines";
    
    /** The number of lines on interview as defined on the page. */
    private int lines = 1;
    
    /**
     * Performs post-initialisation tasks (such as related control creation).
     */
    @Override
    void doAdditionalInitialisation() {
        // The lines property defaults to 1 when absent. A non-Integer value fails the cast, and no
        // lower bound is applied, so zero or negative counts pass through.
        super.doAdditionalInitialisation();
        
        // Get the number of lines to be used
        lines = ((Integer)controlTemplate.getControlProperty(LINES_PROP, 
            new Integer(1))).intValue();
    }
    
    /**
     * Gets the number of lines of text that should be displayed in the 
     * interview.
     * @return      the number of lines of text that should be displayed
     */
    public int getLineCount() {
        return lines;
    }

    /** The input mask (control property "input-mask"), or null. */
    public String getInputMask() {
        return (String) controlTemplate.getControlProperty("input-mask", null);
    }
}
