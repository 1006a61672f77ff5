/*
 * Number input control that adds nothing of its own: both constructors pass straight through to
 * the attribute input base, either from plain values or from an engine control.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.List;
import java.util.Map;

/**
 * Represents an input control that captures a number.
 */
public class NumberInputControl extends LocalAbstractAttributeInputControl {

public NumberInputControl(boolean visible, String rawId, String rawText, InterviewEntityInstanceIdentifier ctx, String attributeRawId, Object defaultValue, Object value, boolean readOnly, boolean mandatory, String textStyle, String selectionStyle, List listOptions, Map properties, ControlContainer parent, NativeScreen screen) {
    // Plain-value construction always gives non-HTML text and empty CSS style and class overrides.
    super(visible, rawId, rawText, ctx, attributeRawId, defaultValue, value, readOnly, mandatory, textStyle, false, "", "", selectionStyle, listOptions, properties, parent, screen);
}


	public NumberInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
    }

}
