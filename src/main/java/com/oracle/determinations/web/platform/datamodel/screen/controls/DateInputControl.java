package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.DateInputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;
import com.oracle.determinations.web.platform.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Date input control.
 * Supports the d and ymd input styles.
 */
public class DateInputControl extends LocalAbstractAttributeInputControl
{
    /**
     * The "date" input style.
     */
    private String inputStyle;
    
    /**
     * The current user value of the year.
     */
    private String yearValue = "";
    
    /**
     * The current user value of the month.
     */
    private String monthValue = "";
    
    /**
     * The current user value of the day.
     */
    private String dayValue = "";
    
    /**
     * Creates the control from explicit attribute values.
     * @param inputStyle the date input style
     */
    public DateInputControl(boolean visible, String rawId, String rawText, InterviewEntityInstanceIdentifier ctx, String rawAttrId,
                Object defaultValue, Object val, boolean readOnly, boolean mandatory, String inputStyle, String textStyle,
                String selectionStyle, List listOptions, Map properties, ControlContainer parent, NativeScreen screen)
    {
        super(visible, rawId, rawText, ctx, rawAttrId, defaultValue, val, readOnly, mandatory,
              textStyle, false, "", "", selectionStyle, listOptions, properties, parent, screen);
        // The style must be assigned before initComponentValues, which reads it. A null style
        // throws NullPointerException there and in every show method.
        this.inputStyle = inputStyle;
        // Init individual fields
        initComponentValues();
    }
    public DateInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl, parent, screen);
        if(!(ctrl instanceof DateInputInterviewControl))
        {
            throw new ScreenModelException("Expected control instance of type DateInputInterviewControl");
        }
        this.inputStyle = ((DateInputInterviewControl)ctrl).getInputStyle();
        // Init individual fields
        initComponentValues();
    }
    private void initComponentValues()
    {
        // Uncertain is compared by identity here, so only the shared instance is skipped. For the
        // d style all three components stay "".
        Object val = super.getRawDisplayValue();
        // For the ymd style only, the value is split into its day, month and year components for display.
        if(inputStyle.equals("ymd") && val != null && val != Uncertain.INSTANCE )
        {
            Calendar c = new GregorianCalendar();
            c.setTime((Date)val);
            dayValue = "" + c.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, so +1 gives the displayed number: March is 2
            // internally and shown as "3". Values are not zero-padded, so day 5 gives "5".
            monthValue = "" + (c.get(Calendar.MONTH)+1);
            yearValue = "" + c.get(Calendar.YEAR);
        }

    }
    /**
     * @return the date input style
     */
    public String getInputStyle()
    {
        return inputStyle;
    }
    /**
     * @return the year value to display 
     */
    public String getYearValue()
    {
        return yearValue;
    }
    /**
     * @return the month value to display 
     */
    public String getMonthValue()
    {
        return monthValue;
    }
    /**
     * @return the day value to display 
     */
    public String getDayValue()
    {
        return dayValue;
    } 
    /**
     * @return true if the date control should be displayed in d style
     */
    public boolean  showDate()
    {
        return inputStyle.equals("d");
    }
    /**
     * @return true if the date control should be displayed in ymd style
     */
    public boolean showYear()
    {
        return inputStyle.equals("ymd");
    }
    /**
     * @return true if the date control should be displayed in ymd style
     */
    public boolean showMonth()
    {
        return inputStyle.equals("ymd");
    }
    /**
     * @return true if the date control should be displayed in ymd style
     */
    public boolean showDay()
    {
        return inputStyle.equals("ymd");
    }
    
    public void populateValue(Map inputParams)
    {
        // The base class populates first. Then, for ymd only, a component is overwritten only if
        // its field was posted. A null keeps the previous value, while an empty string replaces
        // it.
        super.populateValue(inputParams);
        
        if(inputStyle.equals("ymd"))
        {
            String val = (String)inputParams.get(this.getRawDayId());
            if(val != null)
            {
                this.dayValue = val;
            }
            val = (String)inputParams.get(this.getRawMonthId());
            if(val != null)
            {
                this.monthValue = val;
            }
            val = (String)inputParams.get(this.getRawYearId());
            if(val != null)
            {
                this.yearValue = val;
            }
        }
    }

    /**
     * Extracts the date from the form parameters, either from the single date field (d style or
     * selection input) or from the separate day, month and year fields (ymd style).
     * 
     * @param inputParams contains the value of each form input field
     * @return the date, or null if no value was entered
     * @throws FormatValueException if the value cannot be parsed into a valid date
     */                          
    public Object extractValue(Map inputParams)
    {
        // A selection input always reads the single field keyed by the raw id, even when the style
        // is ymd.
        if(inputStyle.equals("d") || isSelectionInput())
        {
        	Date dateValue = (Date)toObjectValue((String)inputParams.get(this.getRawId()));
            // A parsed date whose year fails isValidYear falls through to the exception at the
            // end.
            if (dateValue == null || DateTimeUtils.isValidYear(dateValue))
                return dateValue;
        }
        else // inputStyle.equals("ymd")
        {
	        // Non-numeric text throws FormatValueException from getIntValue before the all-or-none
	        // check runs.
	        Integer dVal = DateTimeInputControl.getIntValue(inputParams, this.getRawDayId(), this.attr);
	        Integer mVal = DateTimeInputControl.getIntValue(inputParams, this.getRawMonthId(), this.attr);
	        Integer yVal = DateTimeInputControl.getIntValue(inputParams, this.getRawYearId(), this.attr);
	        // Check for empty values: All or none accepted
	        if(dVal == null && mVal == null && yVal == null)
	        {
	            return null;
	        }
	        
	        // Parse the component values into a date object with no time
	        if(dVal != null && mVal != null && yVal != null )
	        {
	            // Any mix of filled and empty fields, or an invalid year, falls through to the
	            // exception below.
	            if(DateTimeUtils.isValidYear(yVal))
	            {
		            // Month is shifted to zero-based, so 12 becomes 11 (December). The time is
		            // fixed at midnight.
		            Calendar c = new GregorianCalendar
		                    (yVal.intValue(), mVal.intValue() -1, dVal.intValue(), 0, 0, 0);
		            c.clear(Calendar.MILLISECOND);  // Make sure not holding extra ms tics
		            // With lenient mode off, getTime rejects out-of-range fields with
		            // IllegalArgumentException instead of rolling over. For example, day 31 of
		            // month 4 is rejected rather than becoming 1 May.
		            c.setLenient(false);
		            try
		            {
		                return c.getTime();
		            }
		            catch(IllegalArgumentException e)
		            {
		                // Out-of-range fields fall through to the exception below.
		            }
	            }
	        }
        }
		throw new FormatValueException("Unable to parse date value", null, this.attr.getName(), this.attr.getValueType());
    }
    /**
     * Posted parameters are keyed by the component prefix plus the raw id, so raw id "x" gives
     * "year:x". The non-raw variants below use getId instead.
     */
    public String getRawYearId()
    {
        return "year:" + getRawId();
    }
    public String getRawMonthId()
    {
        return "month:" + getRawId();
    }
    public String getRawDayId()
    {
        return "day:" + getRawId();
    }
    public String getYearId()
    {
        return "year:" + getId();
    }
    public String getMonthId()
    {
        return "month:" + getId();
    }
    public String getDayId()
    {
        return "day:" + getId();
    }
}
