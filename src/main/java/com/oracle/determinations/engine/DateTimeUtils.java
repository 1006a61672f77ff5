/*
 * Brings date and datetime values to a standard precision before they are stored. Datetimes lose
 * their milliseconds, and dates become midnight or a YearMonthDay. Each normalized Date is checked
 * against ExpressionDateConstant's earliest and latest values. The TemporalValue variants apply
 * the same rule to the base value and to each change value, and pass null and Uncertain.INSTANCE
 * through unchanged.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.ExpressionDateConstant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import com.oracle.determinations.util.datetime.YearMonthDay;
import java.util.TimeZone;

/**
 * Utility functions to normalize Date and TemporalValue<Date> datetimes
 */
public final class DateTimeUtils
{
  private DateTimeUtils()
  {
    
  }
  
  /**
   * Normalize a Date by clearing the milliseconds value
   */
  public static Date normalizeDateTime(Date date)
  {
    // The calendar uses the default time zone, but clearing milliseconds gives the same instant in
    // any zone: 10:15:30.750 becomes 10:15:30.000.
    Calendar cal = new GregorianCalendar(TimeZone.getDefault());
    cal.setTime(date);
    cal.clear(Calendar.MILLISECOND);
    Date dt = cal.getTime();
    validateDateRange(dt);
    return dt;
  }

  public static Date normalizeDateTime(Calendar cal)
  {
    // Works on a clone so the caller's Calendar keeps its milliseconds; with lenient off,
    // out-of-range fields make getTime throw IllegalArgumentException instead of rolling over.
    Calendar newCal = (Calendar)cal.clone();
    newCal.setLenient(false);
    newCal.clear(Calendar.MILLISECOND);
    Date dt = newCal.getTime();
    validateDateRange(dt);
    return dt;
  }

  public static Date normalizeDateTime(Object obj)
  {
    if( obj instanceof Date )
    {
      return normalizeDateTime((Date)obj);
    }
    else if( obj instanceof Calendar )
    {
      return normalizeDateTime((Calendar)obj);
    }
    else
    {
      // A null argument fails earlier, at obj.getClass(), with a NullPointerException.
      throw new IllegalArgumentException("Object is not a Date, it is a " + obj.getClass());
    }
  }
  
  /**
   * Normalize a Date by clearing the milliseconds, seconds, minutes and hours values
   */
  public static Date normalizeDate(Date date)
  {
    Calendar cal = new GregorianCalendar(TimeZone.getDefault());
    cal.setLenient(false);
    cal.setTime(date);
    cal.clear(Calendar.MILLISECOND);
    cal.clear(Calendar.SECOND);
    cal.clear(Calendar.MINUTE);
    // HOUR_OF_DAY is set to 0 rather than cleared, because a cleared HOUR_OF_DAY can still be
    // fixed by HOUR and AM_PM; 14:35:20.500 becomes 00:00:00.000 of the same day in the default
    // zone.
    cal.set(Calendar.HOUR_OF_DAY,0);
    Date dt = cal.getTime();
    validateDateRange(dt);
    return dt;
  }
  
  
  public static Date normalizeDate(Calendar cal)
  {
    Calendar newCal = (Calendar)cal.clone();
    newCal.setLenient(false);
    newCal.clear(Calendar.MILLISECOND);
    newCal.clear(Calendar.SECOND);
    newCal.clear(Calendar.MINUTE);
    newCal.set(Calendar.HOUR_OF_DAY,0);
    Date dt = newCal.getTime();
    validateDateRange(dt);
    return dt;
  }
  

  /**
   * Date values are YearMonthDay; a Date or Calendar is taken as the calendar day it falls on in
   * the default time zone (the Calendar's own zone for a Calendar).
   */
  public static YearMonthDay normalizeDate(Object obj)
  {
    if( obj instanceof YearMonthDay )
    {
      return (YearMonthDay)obj;
    }
    else if( obj instanceof Date )
    {
      return YearMonthDay.fromDate(normalizeDate((Date)obj), TimeZone.getDefault());
    }
    else if( obj instanceof Calendar )
    {
      // Midnight is found in the Calendar's own zone and read back with that zone, so the day is
      // the one the Calendar shows, not the default zone's.
      return YearMonthDay.fromDate(normalizeDate((Calendar)obj), ((Calendar)obj).getTimeZone());
    }
    else
    {
      throw new IllegalArgumentException("Object is not a Date, it is a " + obj.getClass());
    }
  }
  

  private static void validateDateRange(Date date)
  {
    // Values outside the range are rejected, so every normalize method throws rather than return
    // them.
    if( date.before(ExpressionDateConstant.EARLIEST_VALUE) || 
        date.after(ExpressionDateConstant.LATEST_VALUE))
    {
      throw new IllegalArgumentException("Value is outside the valid date range (0001-01-02 to 9999-09-08)");
    }
  }
  
  public static TemporalValue normalizeTemporalDateTime(TemporalValue tv)
  {
    // Index 0 holds the base value; indexes 1 to size-1 hold change values, each paired with its
    // change date, which is kept unchanged.
    Object baseValue = tv.getValue(0);
    if( baseValue != null && baseValue != Uncertain.INSTANCE )
    {
      baseValue = normalizeDateTime(baseValue);
    }
    
    List changes = new ArrayList(tv.size() - 1);
    for( int idx = 1; idx < tv.size(); idx++ )
    {
      Object changeValue = tv.getValue(idx);
      if( changeValue != null && changeValue != Uncertain.INSTANCE )
      {
        changeValue = normalizeDateTime(changeValue);
      }
      changes.add(new ChangePoint(tv.getDate(idx),changeValue));
    }
    
    return new TemporalValue(baseValue,changes);
  }
  
  public static TemporalValue normalizeTemporalDate(TemporalValue tv)
  {
    Object baseValue = tv.getValue(0);
    if( baseValue != null && baseValue != Uncertain.INSTANCE )
    {
      // The result holds YearMonthDay values even where the input held Date or Calendar values.
      baseValue = normalizeDate(baseValue);
    }
    
    List changes = new ArrayList(tv.size() - 1);
    for( int idx = 1; idx < tv.size(); idx++ )
    {
      Object changeValue = tv.getValue(idx);
      if( changeValue != null && changeValue != Uncertain.INSTANCE )
      {
        changeValue = normalizeDate(changeValue);
      }
      changes.add(new ChangePoint(tv.getDate(idx),changeValue));
    }
    
    return new TemporalValue(baseValue,changes);
  }
}
