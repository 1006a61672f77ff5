/*
 * Partial input control that holds a raw value and a default, each paired with a string formatted
 * once at construction by the session's formatter for the control's value type. getDisplayValue
 * picks the default when there is no value and the control is editable, and otherwise the value.
 * On submit, mapValues takes the request parameter keyed by the raw id, converts it through the
 * subclass's toObjectValue and writes the result into the matching engine control, turning
 * unexpected failures into FormatValueException. populateValue instead keeps the submitted string
 * as both raw and formatted value.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.exceptions.InputValueParseException;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.plugins.formatting.WebDeterminationsFormatterPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.util.Map;

/**
 * Partial implementation of {@link InputControl}.
 */
public abstract class LocalAbstractInputControl extends LocalAbstractControl implements InputControl {

	protected Object val = null;

	protected String formattedVal = null;

	protected Object defaultVal = null;
	
	protected String formattedDefaultVal = null;
	
	protected boolean readOnly;

	protected boolean mandatory;
	
	protected WebDeterminationsFormatterPlugin formatter;
    
    protected byte valueType;

	
	protected LocalAbstractInputControl(boolean visible, String rawId, String rawText, Object defaultVal, Object val, byte valueType, boolean readOnly, boolean mandatory, String textStyle, boolean isHtml, String cssStyle, String cssClass, Map properties, ControlContainer parent, NativeScreen screen) {
		super(visible, rawId, rawText, textStyle, isHtml, cssStyle, cssClass, properties, parent, screen);
		this.readOnly = readOnly;
		this.mandatory = mandatory;
		this.defaultVal = defaultVal;
		this.val = val;
		// The screen's session context must already supply a formatter here, because both
		// formatted strings are computed immediately and are not refreshed when val or defaultVal
		// change later.
		formatter = this.screen.getSessionContext().getFormatter();
        this.valueType = valueType;
        formattedVal = formatter.getFormattedValue(valueType, val);
		this.formattedDefaultVal =  formatter.getFormattedValue(valueType, defaultVal);
	}

	public String getDisplayValue() {
		Object displayVal = getRawDisplayValue();
		// A null or Uncertain display value shows as an empty field; for example a read-only
		// control with a null value gives an empty string even when a default exists.
		if (displayVal == null || displayVal == Uncertain.INSTANCE) {
			return "";
		} else {
			// Matches getRawDisplayValue: the default is shown only when no value is set and the
			// control is editable, so a default of 5 with val null and readOnly false displays the
			// formatted 5.
			return ((val == null && !readOnly) ? getDefaultValue() : getValue());
		}
	}

	public Object getRawDisplayValue() {
		return ((val == null && !readOnly) ? getRawDefaultValue() : getRawValue());
	}

	public String getDefaultValue() {
		return WebDeterminationsServletContext.encodeHTML(formattedDefaultVal);
	}

	
	public Object getRawDefaultValue() {
		return defaultVal;
	}	
	
	public String getValue() {
		return WebDeterminationsServletContext.encodeHTML(formattedVal);
	}
	
	public Object getRawValue() {
		return val;
	}
    
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isMandatory() {
		return mandatory;
	}
	
	public void populateValue(Map inputParams) {
		// The submitted string becomes both the raw and the formatted value, so getValue
		// redisplays exactly what was typed; a missing parameter sets both to null.
		formattedVal = (String) inputParams.get(this.rawId);
        val = formattedVal;
	}
    
    public void mapValues(InterviewScreen iScreen, Map inputParams) {
        // Hidden and read-only controls leave the engine control untouched.
        if (! visible || isReadOnly()) {
            return;
        }

        InputInterviewControl ctrlInst;
       

        ctrlInst = (InputInterviewControl) iScreen.findControl(rawId);
        if (ctrlInst == null) {
            throw new WebDeterminationsException("Could not find matching control instance for control: "+this.getRawId());
        }

        Object value;
        try {
            value = extractValue(inputParams);
            ctrlInst.setValue(value);
        } catch (RuntimeException ex) {
            // Format errors and engine errors pass through unchanged so callers can tell them
            // apart; any other failure is wrapped in a FormatValueException.
            if (ex instanceof FormatValueException) {
                throw ex;
            } else if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
                throw ex;
            } else {
                throw new FormatValueException("Could not format value, a runtime exception occurred", "", ex);
            }            
        } catch (Exception ex) {
            throw new FormatValueException("Could not format value, a runtime exception occurred", "", ex);
        }
    }
    
    public Object extractValue(Map inputParams) throws FormatValueException, InputValueParseException {
        // A missing parameter reaches toObjectValue as null.
        return toObjectValue((String) inputParams.get(this.rawId));
    }

    /**
     * Extracts the value from <code>stringValue</code> and returns an instance of the appropriate {@link Object}.
     * @param stringValue   Input string
     * @return  Value built on input <code>stringValue</code>
     * @throws FormatValueException If the value of <code>stringValue</code> cannot be formatted correctly
     */
    protected abstract Object toObjectValue(String stringValue) throws FormatValueException;

}
