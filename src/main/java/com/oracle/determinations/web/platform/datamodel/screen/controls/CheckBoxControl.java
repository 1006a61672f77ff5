/*
 * Holds a mutable checked flag on a hand-built control with no interview attribute behind it; the
 * flag starts false and changes only through setChecked.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * A control that holds a checked state.
 */
public class CheckBoxControl extends LocalAbstractControl {

    //~ Fields -----------------------------------------------------------------

    private boolean boxChecked = false;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new CheckBoxControl object.
     */
    public CheckBoxControl (
                             boolean visible,
                             String rawId,
                             String rawText,
                             String textStyle,
                             Map properties,
                             ControlContainer parent,
                             NativeScreen screen) {
        // The fixed false and two empty strings are the same values the other hand-built controls
        // pass in these positions.
        super (
                 visible,
                 rawId,
                 rawText,
                 textStyle,
                 false,
                 "",
                 "",
                 properties,
                 parent,
                 screen);
    }

    public boolean isChecked () {
        return this.boxChecked;
    }

    /**
     * The flag lives only in this object; nothing here reads it from or writes it to request
     * parameters.
     */
    public void setChecked (final boolean argBoxChecked) {
        this.boxChecked = argBoxChecked;
    }

}
