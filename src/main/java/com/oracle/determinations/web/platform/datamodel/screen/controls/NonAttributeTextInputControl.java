/*
 * Text input with no backing attribute: it is built from plain values with a fixed value type
 * code, and converts submitted text into null, Uncertain or a trimmed string. The line count
 * defaults to 1 unless the constructor taking numberOfLines is used.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * Represents a text input control which does not have a corresponding attribute.
 */
public class NonAttributeTextInputControl extends LocalAbstractInputControl {

    private int lineCount = 1;


    public NonAttributeTextInputControl(boolean visible, String rawId, String rawText, String defaultValue, String value, boolean readOnly, boolean mandatory, String textStyle, Map properties, ControlContainer parent, NativeScreen screen) {
        super(visible, rawId, rawText, defaultValue, value, (byte) 2, readOnly, mandatory, textStyle, false, "", "", properties, parent, screen);
    }

	public NonAttributeTextInputControl(boolean visible, String rawId, String rawText, String defaultValue, String value, boolean readOnly, boolean mandatory, String textStyle, int numberOfLines, Map properties, ControlContainer parent, NativeScreen screen) {
        super(visible, rawId, rawText, defaultValue, value, (byte) 2, readOnly, mandatory, textStyle, false, "", "", properties, parent, screen);
        // Used as given, with no range check.
        lineCount = numberOfLines;
    }

    protected Object toObjectValue(String stringValue) {
        // The keyword match is case-insensitive but untrimmed, so Unknown gives null while the
        // same word with a leading space falls through and is returned trimmed as text.
        if (stringValue == null || stringValue.toLowerCase().equals("unknown")) {
            return null;
        } else if (stringValue.toLowerCase().equals("uncertain")) {
            return Uncertain.INSTANCE;
        } else {
            return stringValue.trim();
        }
    }

    public int getLineCount() {
        return lineCount;
    }
    
}
