/*
 * Models a time-of-day input on a screen, shown either as one text field (style "t") or as
 * separate hour, minute and second fields (styles "hms" and "hm"). Both constructors set the style
 * and increments and then call initComponentValues, which splits the current value into hour,
 * minute and second strings for the split styles. On submission, populateValue keeps the posted
 * field strings so they can be shown again, and extractValue builds the typed value. The
 * single-field path goes through toObjectValue; the split path parses three integers into a
 * TimeOfDay. Split field names are the control id prefixed with "hour:", "minute:" or "second:".
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;

import java.util.List;
import java.util.Map;

/**
 * Input control for time of day entry. The styles are
 * <ul>
 * <li>t - one input field is provided in which the user can type the time</li>
 * <li>hms - 3 input fields are provided in which the user can type in the hour,
 * minute and second (optional)</li>
 * <li>hm - as "hms"</li>
 * </ul>
 * 
 */
public class TimeOfDayInputControl extends LocalAbstractAttributeInputControl {

	/**
	 * These hold the text shown in the split fields. They start empty and are only ever given
	 * non-null strings, so templates can render them without a null check.
	 */
	private String hourValue = "";
    private String minValue = "";
    private String secValue = "";
    /**
     * Must be non-null, because initComponentValues and the show methods call equals on it. A
     * style other than "t", "hms" or "hm" makes every show method return false.
     */
    private String inputStyle;
    
    /**
     * The two increments are only stored and returned through getters; the parsing in this class
     * does not use them.
     */
    int minuteIncrement;
    int secondIncrement;
    
    		
    /**
     * initComponentValues must run last, because it reads the raw display value that super sets up
     * and the inputStyle assigned just before it.
     */
    public TimeOfDayInputControl(boolean visible, String rawId, String rawText, InterviewEntityInstanceIdentifier ctx,
            String rawAttrId, Object defaultVal, Object val, boolean readOnly, boolean mandatory, 
            String inputStyle, int minIncrement, int secIncrement,
            String textStyle, String selectionStyle, List listOptions, Map properties,
            ControlContainer parent, NativeScreen screen) {
        super(visible, rawId, rawText, ctx, rawAttrId, defaultVal, val, readOnly, mandatory, textStyle, false, "", "",
                selectionStyle, listOptions, properties, parent, screen);
        this.inputStyle = inputStyle;
        this.minuteIncrement = minIncrement;
        this.secondIncrement = secIncrement;
        initComponentValues();
    }

    /**
     * Any control that is not a TimeOfDayInputInterviewControl is rejected with
     * ScreenModelException, but only after super has already run with it.
     */
    public TimeOfDayInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        if ( ctrl instanceof TimeOfDayInputInterviewControl ) {
            TimeOfDayInputInterviewControl tCtrl = (TimeOfDayInputInterviewControl) ctrl;
            this.inputStyle = tCtrl.getInputStyle();
            this.minuteIncrement = tCtrl.getMinuateIncrement();
            this.secondIncrement = tCtrl.getSecondIncrement();
            initComponentValues();
        } else {
            throw new ScreenModelException("Expected control of type TimeOfDayInputInterviewControl");
        }
    }

    /**
     * Only the split styles need pre-filled fields. For example, a value of 9:05:00 gives hour
     * "9", minute "5" and second "0", because the parts are joined to an empty string with no zero
     * padding.
     */
    private void initComponentValues() {
        if (this.inputStyle.equals("hms") ||  this.inputStyle.equals("hm") ) {
            Object v = super.getRawDisplayValue();
            // A null or Uncertain value leaves the fields empty. Any other value must be a
            // TimeOfDay or the cast fails.
            if ( (v != null) && (v != Uncertain.INSTANCE)) {
    			TimeOfDay t = (TimeOfDay) v;
                hourValue = "" + t.getHour();
                minValue = "" + t.getMinute();
                secValue = "" + t.getSecond();
            }
        } 
    }

    public String getHourValue() {
        return hourValue;
    }

    public String getMinuteValue() {
        return minValue;
    }    

    public String getSecondValue() {
        return this.secValue;
    }
    
    public String getInputStyle() {
        return this.inputStyle;
    }
    
    /**
     * True only for the single-field style, so exactly one of the two layouts applies to "t",
     * "hms" and "hm".
     */
    public boolean showTime() {
        return this.inputStyle.equals("t");
    }

    /**
     * Hour and minute are shown for the "hms" and "hm" styles; second only for "hms".
     */
    public boolean showHour() {
        return this.inputStyle.equals("hms") || this.inputStyle.equals("hm");
    }

    public boolean showMinute() {
        return this.inputStyle.equals("hms") || this.inputStyle.equals("hm");
    }

    public boolean showSecond() {
        return this.inputStyle.equals("hms");
    }
    
    /**
     * The raw posted strings are kept even when they are not numbers, so the user's entry can be
     * shown again. A field missing from the map keeps its earlier text.
     */
    @Override
    public void populateValue(Map inputParams) {
        super.populateValue(inputParams);
        String val = (String) inputParams.get(getRawHourId());
        if ( val != null) {
            this.hourValue = val;
        }
        val = (String) inputParams.get(getRawMinuteId());
        if ( val != null) {
            this.minValue = val;
        }
        val = (String) inputParams.get(getRawSecondId());
        if ( val != null) {
            this.secValue = val;
        }
    }

    /**
     * A selection input always uses the single parameter, whatever the style. In the split path,
     * hour "14" and minute "30" with no second give TimeOfDay(14, 30, 0). When getIntValue returns
     * null for all three fields the result is null (no value), and an hour without a minute, or
     * the reverse, throws FormatValueException.
     */
    @Override
    public Object extractValue(Map inputParams) {
        if (inputStyle.equals("t") || this.isSelectionInput()) {
            String s = (String) inputParams.get(getRawId());
            return toObjectValue(s);
        } else {
            Integer h = DateTimeInputControl.getIntValue(inputParams, getRawHourId(), attr);
            Integer m = DateTimeInputControl.getIntValue(inputParams, getRawMinuteId(), attr);
            Integer s = DateTimeInputControl.getIntValue(inputParams, this.getRawSecondId(), attr);
            if ( h == null && m == null && s == null) {
                return null;
            } else if ( h == null || m == null) {
                throw new FormatValueException("Could not parse this time of day from the given parameters",
                        null, attr.getName(), attr.getValueType());
            } else {
                if ( s == null ) { s = 0; }
                return new TimeOfDay(h, m, s);
            }
        }
    }    

    /**
     * The raw ids name the request parameters read by populateValue and extractValue.
     */
    public String getRawHourId() {
        return "hour:" + this.getRawId();
    }
    
    public String getRawMinuteId() {
        return "minute:" + this.getRawId();
    }

    public String getRawSecondId() {
        return "second:" + this.getRawId();
    }

    /**
     * These use getId rather than getRawId, with the same prefixes as the raw ids.
     */
    public String getHourId() {
        return "hour:" + this.getId();
    }
    
    public String getMinuteId() {
        return "minute:" + this.getId();
    }
    
    public String getSecondId() {
        return "second:" + this.getId();
    }

    public int getMinuteIncrement() {
        return minuteIncrement;
    }

    public int getSecondIncrement() {
        return secondIncrement;
    }
}
