package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.DateTimeInputInterviewControl;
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
 * Date/time input control.
 * Supports the dt, d|t and ymd|hms input styles.
 */
public class DateTimeInputControl extends LocalAbstractAttributeInputControl
{
    /**
     * The current user value of the time component.
     */
    private String timeValue = "";
    
    /**
     * The current user value of the date component.
     */
    private String dateValue = "";
    
    /**
     * The current user value of the day.
     */
    private String dayValue = "";
    
    /**
     * The current user value of the month.
     */
    private String monthValue = "";
    
    /**
     * The current user value of the year.
     */
    private String yearValue = "";
    
    /**
     * The current user value of the hours.
     */
    private String hourValue = "";
    
    /**
     * The current user value of the minutes.
     */
    private String minValue = "";
    
    /**
     * The current user value of the seconds.
     */
    private String secValue = "";
    
    /**
     * The "date/time" input style.
     */
    private String inputStyle;
    
    /**
     * The increment of minutes that a user can scroll through.
     */
    private int minuteIncrement;
    
    /**
     * The increment of seconds that a user can scroll through.
     */
    private int secondIncrement;
    
    /**
     * Creates the control from explicit attribute values.
     * @param inputStyle the date/time input style
     * @param minuteIncrement the increment of minutes
     * @param secondIncrement the increment of seconds
     */
    public DateTimeInputControl(boolean visible, String rawId, String rawText, InterviewEntityInstanceIdentifier ctx, String rawAttrId,
                         Object defaultValue, Object val, boolean readOnly, boolean mandatory, String inputStyle, int minuteIncrement, int secondIncrement,
                         String textStyle, String selectionStyle, List listOptions, Map properties, ControlContainer parent, NativeScreen screen)
    {
        super(visible, rawId, rawText, ctx, rawAttrId, defaultValue, val, readOnly, mandatory,
              textStyle, false, "", "", selectionStyle, listOptions, properties, parent, screen);
        this.inputStyle = inputStyle;
        this.minuteIncrement =  minuteIncrement;
        this.secondIncrement = secondIncrement;
        // Init individual fields
        initComponentValues();
    }
    public DateTimeInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
    	super(ctrl,parent,screen);
        if(!(ctrl instanceof DateTimeInputInterviewControl))
        {
            throw new ScreenModelException("Expected control of type DateTimeInputInterviewControl");
        }
    	DateTimeInputInterviewControl dtCtrl = (DateTimeInputInterviewControl)ctrl;
        this.inputStyle = dtCtrl.getInputStyle();
        this.minuteIncrement = dtCtrl.getMinuteIncrement();
        this.secondIncrement = dtCtrl.getSecondIncrement();
        initComponentValues();
    }
    private void initComponentValues()
    {
        // Both null and Uncertain leave every component as "". Uncertain is compared with equals
        // here.
        Object vObj = this.getRawDisplayValue();
        if(vObj == null || vObj.equals(Uncertain.INSTANCE))
        {
            // Null or unknown stamp
        }
        else
        {
            Calendar c = new GregorianCalendar();
            c.setTime((Date)vObj);
            c.clear(Calendar.MILLISECOND);
            // Every style other than "d|t", including "dt", fills the six numeric components.
            if(inputStyle.equals("d|t"))
            {
                // The same format code is passed to parse for the date field in extractValue.
                this.dateValue = formatter.getFormattedValue((byte) 16, c.getTime(), this.attr);
                // Time component as a time of day
                TimeOfDay t = new TimeOfDay
                    (c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                // Milliseconds were cleared above, so the time of day carries at most second
                // precision. The same code is used to parse the time field.
                this.timeValue = formatter.getFormattedValue((byte) -128, t, this.attr);
            }
            else
            {
                // Split value into components
                this.dayValue =   "" + c.get(Calendar.DAY_OF_MONTH);
                // +1 because Calendar months are zero-based, so January (0) shows as "1". Hours
                // use HOUR_OF_DAY, 0 to 23, so 3 pm shows as "15".
                this.monthValue = "" + (c.get(Calendar.MONTH)+1);
                this.yearValue =  "" + c.get(Calendar.YEAR);
                this.hourValue =  "" + c.get(Calendar.HOUR_OF_DAY);
                this.minValue =   "" + c.get(Calendar.MINUTE);
                this.secValue =   "" + c.get(Calendar.SECOND);
            }
        }
    }
    /**
     * Accessor method for the "date" component of the date/time.
     * 
     * @return the value to display 
     */
    public String getDateValue()
    {
        return this.dateValue;
    } 
    /**
     * Accessor method for the "time" component of the date/time.
     * 
     * @return the value to display 
     */
    public String getTimeValue()
    {
        return timeValue;
    }
    /**
     * Accessor method for the year component of the date/time.
     * 
     * @return the value to display 
     */
    public String getYearValue()
    {
        return yearValue;
    }
    /**
     * Accessor method for the month component of the date/time.
     * 
     * @return the value to display 
     */
    public String getMonthValue()
    {
        return monthValue;
    }
    /**
     * Accessor method for the day component of the date/time.
     * 
     * @return the value to display 
     */
    public String getDayValue()
    {
        return dayValue;
    }
    /**
     * Accessor method for the hour component of the date/time.
     * 
     * @return the value to display 
     */
    public String getHourValue()
    {
        return hourValue;
    }
    /**
     * Accessor method for the minute component of the date/time.
     * 
     * @return the value to display 
     */
    public String getMinuteValue()
    {
        return minValue;
    }
    /**
     * Accessor method for the second component of the date/time.
     * 
     * @return the value to display 
     */
    public String getSecondValue()
    {
        return secValue;
    }                                                        
    /**
     * Accessor method for the date/time style.
     * 
     * @return the view style of the input
     */
    public String getInputStyle()
    {
        return inputStyle;
    }
    /**
     * @return true if the date time control should be displayed in dt style
     */
    public boolean showDateTime()
    {
        return inputStyle.equals("dt");
    }
    /**
     * @return true if the date time control should be displayed in a date|time style
     */
    public boolean  showDate()
    {
        return inputStyle.equals("d|t");
    } 
    /**
     * @return true if the date time control should be displayed in a date|time style
     */
    public boolean showTime()
    {
        return inputStyle.equals("d|t");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showYear()
    {
        return inputStyle.equals("ymd|hms");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showMonth()
    {
        return inputStyle.equals("ymd|hms");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showDay()
    {
        return inputStyle.equals("ymd|hms");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showHour()
    {
        return inputStyle.equals("ymd|hms");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showMinute()
    {
        return inputStyle.equals("ymd|hms");
    }
    /**
     * @return true if the date time control should be displayed in a year month day hour minutes
     * and seconds style
     */
    public boolean showSecond()
    {
        return inputStyle.equals("ymd|hms");
    }
    
    public void populateValue(Map inputParams)
    {
        // The base class populates first; then only posted fields overwrite a component. A null
        // keeps the previous value, while an empty string replaces it.
        super.populateValue(inputParams);
        if(inputStyle.equals("d|t"))
        {
            String val = (String)inputParams.get(this.getRawDateId());
            if(val != null)
            {
                this.dateValue = val;
            }
            val = (String)inputParams.get(this.getRawTimeId());
            if(val != null)
            {
                this.timeValue = val;
            }
        }
        else if(inputStyle.equals("ymd|hms") || inputStyle.equals("ymd|hm"))
        {
            String val = (String)inputParams.get(this.getRawHourId());
            if(val != null)
            {
                this.hourValue = val;
            }
            val = (String)inputParams.get(this.getRawMinuteId());
            if(val != null)
            {
                this.minValue = val;
            }
            val = (String)inputParams.get(this.getRawSecondId());
            if(val != null)
            {
                this.secValue = val;
            }
            val = (String)inputParams.get(this.getRawDayId());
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
     * Extracts the date/time from the form parameters according to the input style.
     * 
     * <li>For dt or selection input: the single field value is converted.
     * <li>For d|t: the date and time fields are parsed and combined. If both are empty, null is returned;
     *      if both are uncertain, Uncertain is returned.
     * <li>Otherwise: the year, month, day, hour, minute and second fields are combined. If all are empty,
     *      null is returned; the seconds default to 0.
     * 
     * @param inputParams contains the value for each field
     * @return the date/time, Uncertain, or null
     * @throws FormatValueException if the value fields cannot be parsed into a valid date/time
     */
        
     public Object extractValue(Map inputParams)
     {
         // Selection input overrides the style and always reads the single field keyed by the raw
         // id.
         if(inputStyle.equals("dt") || isSelectionInput())
         {
        	 Date dateValue = (Date)super.toObjectValue((String)inputParams.get(this.getRawId()));
        	 if (dateValue != null && !DateTimeUtils.isValidYear(dateValue)) {
        		 throw new FormatValueException("Unable to parse date-time value", (String)inputParams.get(this.getRawId()), this.attr.getName(), this.attr.getValueType());
        	 }
        	 return dateValue;
         }
         else if(inputStyle.equals("d|t"))
         {
             Object dObj = null;
             Object tObj = null;
             // Missing or empty fields stay null and are never handed to the parser.
             if(!isNullOrEmpty(inputParams, this.getRawDateId()))
             {
                 dObj = formatter.parse((byte) 16, 
                                        (String)inputParams.get(this.getRawDateId()), this.attr);
             }
             if(!isNullOrEmpty(inputParams, this.getRawTimeId()))
             {
                 tObj = formatter.parse((byte) -128,
                                        (String)inputParams.get(this.getRawTimeId()), this.attr);
             }
             if(dObj == null && tObj == null)
             {
                 // Both are not entered: return null
                 return null;
             }
             // Identity check against the shared instance. An uncertain date with a known time, or
             // the reverse, falls through to the exception.
             if(dObj == Uncertain.INSTANCE && tObj == Uncertain.INSTANCE)
             {
                 return Uncertain.INSTANCE;
             }
             // Only a Date with a time of day and a valid year yields a value. A single filled
             // side (the other null) also reaches the exception.
             if(dObj instanceof Date && tObj instanceof TimeOfDay)
             {
            	 Date d = (Date)dObj;
	             if(DateTimeUtils.isValidYear(d))
	             {
		             TimeOfDay t = (TimeOfDay)tObj;
		             // The parsed date supplies the day. Hour, minute and second are overwritten
		             // and milliseconds cleared, so nothing from the date's own time remains
		             // except as set here.
		             Calendar c = new GregorianCalendar();
		             c.setTime(d);
		             c.set(Calendar.HOUR, t.getHour());
		             c.set(Calendar.MINUTE, t.getMinute());
		             c.set(Calendar.SECOND, t.getSecond());
		             c.clear(Calendar.MILLISECOND);
		             return c.getTime();
	             }
             }
             // Errors
             throw new FormatValueException("Unable to parse date-time value",
                     String.valueOf(inputParams.get(this.getRawDateId())) + " " +
                     String.valueOf(inputParams.get(this.getRawTimeId())),
                         this.attr.getName(), this.attr.getValueType());
         }
         else
         {
	        // A non-numeric component throws from getIntValue before any of the checks below.
	        Integer year = getIntValue(inputParams, this.getRawYearId(), this.attr);
	        Integer month = getIntValue(inputParams, this.getRawMonthId(), this.attr);
	        Integer day =  getIntValue(inputParams, this.getRawDayId(), this.attr);
	        Integer hour = getIntValue(inputParams, this.getRawHourId(), this.attr);
	        Integer min = getIntValue(inputParams, this.getRawMinuteId(), this.attr);
	        Integer sec = getIntValue(inputParams, this.getRawSecondId(), this.attr);
	        // Check for empty values
	        if(year == null && month == null && day == null && hour == null &&
	                min == null && sec == null)
	        {
	            return null;
	        }
	        // Null checks short-circuit, so year is known non-null before isValidYear. Seconds are
	        // the only optional component.
	        if(year != null && DateTimeUtils.isValidYear(year) && month != null && day != null && hour != null && min != null)
	        {
	            // With hour 9, minute 30 and no second field, the value is built with 0 seconds.
	            // This lets an hour-and-minute layout omit the second field.
	            int seconds = (sec == null ? 0 : sec.intValue());
	            return HaleyDateFormat.getDateTime(year,month,day,hour,min,seconds);
	        }
        }
        // Some value is missing or invalid
        throw new FormatValueException("Unable to parse date value", null, this.attr.getName(), this.attr.getValueType());
     }

    /**
     * A missing parameter and an empty string both count as not entered.
     */
    private static boolean isNullOrEmpty(Map inputParams, String id)
    {
        String value = (String)inputParams.get(id);
        return value == null || value.equals("");
    }
    
    /**
     * Package-private and static so DateInputControl parses its components the same way. It
     * returns null for a missing or empty field and does no range check, so "45" in an hour field
     * comes back as 45.
     */
    static Integer getIntValue(Map inputParams, String id, Attribute attr)
    {
        String val = (String)inputParams.get(id);
        if(val == null || val.length() == 0)
        {
            return null;
        }
        else
        {
            // Integer.parseInt accepts a leading sign, so "-1" and "+7" pass. " 7" with a space or
            // "9999999999" beyond int range throws and is reported as FormatValueException naming
            // the field.
            try
            {
                return new Integer(Integer.parseInt((String)inputParams.get(id)));
            }
            catch(NumberFormatException e)
            {
                throw new FormatValueException("Invalid integer value in field: " + id, (String)inputParams.get(id), attr.getName(), attr.getValueType());    
            }
        }
    }
    
    /**
     * Posted parameters use the component prefix plus the raw id, the same scheme as
     * DateInputControl, so raw id "x" gives "date:x".
     */
    public String getRawDateId()
    {
        return "date:" + getRawId();
    }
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
    public String getRawTimeId()
    {
        return "time:" + getRawId();
    }
    public String getRawHourId()
    {
        return "hour:" + getRawId();
    }
    public String getRawMinuteId()
    {
        return "minute:" + getRawId();
    }
    public String getRawSecondId()
    {
        return "second:" + getRawId();
    }
    public String getRawMeridiemId()
    {
        return "meridiem:" + getRawId();
    }
    public String getDateId()
    {
        return "date:" + getId();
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
    public String getTimeId()
    {
        return "time:" + getId();
    }
    public String getHourId()
    {
        return "hour:" + getId();
    }
    public String getMinuteId()
    {
        return "minute:" + getId();
    }
    public String getSecondId()
    {
        return "second:" + getId();
    }
    /**
     * @return the minuteIncrement
     */
    public int getMinuteIncrement()
    {
        return minuteIncrement;
    }
    /**
     * @return the secondIncrement
     */
    public int getSecondIncrement()
    {
        return secondIncrement;
    }
}
