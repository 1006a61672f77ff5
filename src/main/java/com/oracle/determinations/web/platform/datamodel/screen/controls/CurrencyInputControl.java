/*
 * Currency input control that adds no behaviour of its own to NumberInputControl. Both
 * constructors hand all their arguments straight to the superclass, so parsing, formatting and
 * validation are the number control's.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.List;
import java.util.Map;

public class CurrencyInputControl extends NumberInputControl
{ 
/**
 * Creates the control from explicit attribute values.
 */
public CurrencyInputControl(boolean visible, String rawId, InterviewEntityInstanceIdentifier ctx, String rawAttrId, String rawText,
                    Object defaultVal, Object val, boolean readOnly, boolean mandatory, String textStyle,
                    String selectionStyle, List listOptions, Map properties, ControlContainer parent, NativeScreen screen)
{
    // The superclass takes rawText before ctx, so the first two text and context arguments are
    // swapped relative to this constructor's own order.
    super(visible, rawId, rawText, ctx, rawAttrId, defaultVal, val, readOnly, mandatory, textStyle, selectionStyle, listOptions, properties, parent, screen);			
}
/**
 * Creates the control from an interview control instance.
 */
public CurrencyInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
{
    super(ctrl, parent, screen);
} 

}
