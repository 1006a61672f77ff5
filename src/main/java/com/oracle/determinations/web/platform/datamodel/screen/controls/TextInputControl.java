package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.TextInputInterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;

/**
 * Represents an input control that captures a {@link TextInputInterviewControl}.
 */
public class TextInputControl extends LocalAbstractAttributeInputControl {

    private int lineCount = 1;

    /**
 * Picks up the line count from the engine control.
 * @param ctrl 
 * @param parent 
 * @param screen 
 */
public TextInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        // Assumes the engine control is a TextInputInterviewControl; any other type fails the
        // cast.
        lineCount = ((TextInputInterviewControl) ctrl).getLineCount();        
    }

    public int getLineCount() {
        return lineCount;
    }
    
    /**
     * When the inherited conversion gives null or Uncertain, the submitted string itself is
     * returned instead, which may be null.
     */
    protected Object toObjectValue(String stringValue) throws FormatValueException {
        Object val = super.toObjectValue(stringValue);

        if(val == null || val == Uncertain.INSTANCE) {
            return stringValue;
        }

        return val;
    }
    
}
