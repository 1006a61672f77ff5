package com.oracle.determinations.util.datetime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date for change point purposes.
 * 
 * Internally the date is encoded as a julian day number. This allows for quick
 * comparison and work out of differences between dates. As a string the date is
 * presented in the format yyyy-mm-dd.
 */
public final class YearMonthDay implements Comparable, Serializable
{
    /** Earliest date */
    public static final YearMonthDay EARLIEST = new YearMonthDay(1, 1, 1);
    
    /** Latest date */
    public static final YearMonthDay LATEST = new YearMonthDay(9999, 9, 9);
    
    private static final long serialVersionUID = 7561319957302809863L;

    /**
     * The julian day number of the date.
     */
    private final int m_Date;
    
    /**
     * Return a date corresponding to the UTC date in the supplied object.
     * 
     * @param d The date from which to construct the change point date
     * @return The date appropriate for use in a change point. This date encodes the UTC date.
     */
    public static YearMonthDay fromGMTDate(Date d)
    {
        return fromDate(d, TimeZone.getTimeZone("GMT"));
    }

    /**
     * The time zone in which the engine reads the day of a date time value (GMT, as its earliest
     * and latest date time constants are).
     */
    private static final TimeZone ENGINE_TIME_ZONE = TimeZone.getTimeZone("GMT");

    /**
     * Return a date corresponding to the date in the supplied object in the Engine's time zone.
     * 
     * @param d The date from which to construct the change point date
     * @return The date appropriate for use in a change point. This date encodes the date in the engine's time zone.
     */
    public static YearMonthDay fromEngineDate(Date d)
    {
        return fromDate(d, ENGINE_TIME_ZONE);
    }

    /**
     * Return a date corresponding to the date in the supplied object in the JVM's time zone.
     * 
     * @param d The date from which to construct the change point date
     * @return The date appropriate for use in a change point. This date encodes the date in JVM's default time zone.
     */
    public static YearMonthDay fromLocalDate(Date d)
    {
        return fromDate(d, TimeZone.getDefault());
    }

    /**
     * Return a date corresponding to the date in the supplied object in the specified time zone.
     * 
     * @param d The date from which to construct the change point date
     * @param tz The time zone in which to read the date
     * @return The date appropriate for use in a change point. This date encodes the date in the specified time zone.
     */
    public static YearMonthDay fromDate(Date d, TimeZone tz)
    {
        // The day is the zone's view of the instant, so one Date can give different days in
        // different zones; the time of day is dropped. Calendar months are zero-based, hence the
        // +1.
        Calendar cal = new GregorianCalendar(tz);
        cal.setTime(d);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // special for earliest and latest
        if (year == 9999 && month == 9 && day == 9)
            return LATEST;
        else if (year == 1 && month == 1 && day == 1)
            return EARLIEST;
        // The two sentinel days map to the shared EARLIEST and LATEST instances so that add()
        // recognises them by identity; every other day gets a new instance.
        return new YearMonthDay(year, month, day);
    }
    
    /**
     * Construct with a date in the form of a julian day
     * 
     * @param date The julian day
     */
    private YearMonthDay(int date)
    {
        // This takes a raw day number without checks; it is used by day arithmetic and by
        // fromValue.
        m_Date = date;
    }
    
    /**
     * Construct a date from the specified date, a three element array
     * of integers where the first element is the year (e.g. 2007) the second
     * element is the month where 1 gives January (1-12) and the third element
     * is the day where 1 gives the first day of the month.
     * 
     * @param date The date
     */
    public YearMonthDay(int[] date)
    {
        // The array needs at least three elements; extra elements are ignored and values are not
        // checked.
        m_Date = calculateJulianDay(date);
    }
    
    /**
     * Construct a date from the specified year, month and day. The month parameter is
     * in the range 1-12 and the day parameter is in the range 1-31.
     * 
     * @param year The year part of the date e.g. 2007
     * @param month The month part where January is given by 1
     * @param day The day where 1 is the first day of the month.
     */
    public YearMonthDay(int year, int month, int day)
    {
        // Fields are not range-checked. The day enters the formula linearly, so 2007-02-30 equals
        // 2007-03-02. For example, 2000-01-01 gives day number 2451545. A date built here is never
        // the EARLIEST or LATEST instance, even when equal.
        m_Date = calculateJulianDay(year, month, day);
    }
    
    /**
     * Construct from a string form of the date yyyy-mm-dd form.
     * 
     * @param date The date rendered in yyyy-mm-dd form
     */
    public YearMonthDay(String date)
    {
        // Unlike fromString, this accepts whatever a default lenient SimpleDateFormat takes, and
        // out-of-range fields roll over. Parsing and reading back both use the JVM default zone,
        // so the day read back is the day parsed. A parse failure loses its cause.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            Date d = parser.parse(date);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(d);
            m_Date = calculateJulianDay(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH));
        }
        catch (ParseException ex)
        {
            throw new RuntimeException("Unable to parse date");
        }
    }
    
    /**
     * Equivalent to compareTo(b) < 0;
     * 
     * @param b The other time
     * @return True if this change point date comes before the specified
     * change point date. 
     */
    public boolean before(YearMonthDay b)
    {
        return m_Date < b.m_Date;
    }
    
    /**
     * Equivalent to compareTo(b) > 0;
     * 
     * @param b The other date
     * @return True if this change point date comes after the specified
     * change point date.
     */
    public boolean after(YearMonthDay b)
    {
        return m_Date > b.m_Date;
    }
    
    /**
     * Comparable equality
     * 
     * @param ob The other date
     * @return True if this and the other date are equal
     */
    @Override
    public boolean equals(Object ob)
    {
        if (ob instanceof YearMonthDay)
        {
            YearMonthDay b = (YearMonthDay) ob;
            return m_Date == b.m_Date;
        }
        return false;
    }
    
    /**
     * Hash code
     * 
     * @return The hash code for the change point date
     */
    @Override
    public int hashCode()
    {
        // The hash is the day number itself, so equal dates hash alike.
        return m_Date;
    }
    
    /**
     * A comparison method, which imposes a total ordering on all objects of this class,
     * consistent with the ordering of the dates.
     * 
     * @param o The object to compare this with
     * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater
     * than the specified object
     */
    public int compareTo(Object o)
    {
        // Any other type throws ClassCastException, and null throws NullPointerException.
        YearMonthDay b = (YearMonthDay) o;
        if (m_Date == b.m_Date)
            return 0;
        if (m_Date < b.m_Date)
            return -1;
        return 1;
    }
    
    /**
     * Calculate the number of days between this and the specified date
     * 
     * @param b The other date
     * @return The number of days between this and the other date, with a positive value
     * if this is after b
     */
    public int dayDelta(YearMonthDay b)
    {
        // For example, 2007-03-01 against 2007-02-01 gives 28.
        return m_Date - b.m_Date;
    }
    
    /**
     * Return a string representation of this date. The format of the result is consistent
     * with the format accepted by {@link #fromString(String)}.
     */
    @Override
    public String toString()
    {
        // The year is zero-padded to four digits, e.g. year 7 gives "0007-01-05". A year past 9999
        // prints in full.
        int[] gregDateArray = new int[3];
        julianDayToGregorian(m_Date, gregDateArray);
        
        StringBuffer buff = new StringBuffer();
        
        // rendering the year part, we need to stick on leading zeros
        if (gregDateArray[0] < 10)
            buff.append("000");
        else if (gregDateArray[0] < 100)
            buff.append("00");
        else if (gregDateArray[0] < 1000)
            buff.append('0');
        buff.append(gregDateArray[0]);

        // rendering the month
        buff.append('-');
        if (gregDateArray[1] < 10)
            buff.append('0');
        buff.append(gregDateArray[1]);

        // rendering the day of month
        buff.append('-');
        if (gregDateArray[2] < 10)
            buff.append('0');
        buff.append(gregDateArray[2]);
        
        return buff.toString();
    }
        
    /**
     * Parse a string representation of a change point date from its string form which matches exactly
     * the format:
     * 
     * <blockquote><blockquote>
     * DDDD-DD-DD
     * </blockquote></blockquote>
     * 
     * where D is a digit. The first four digits correspond to the year, the next two to month, the
     * final two to the day of the month.
     * 
     * @param str The string to parse
     * @exception RuntimeException if the string does not match the format
     */
    public static YearMonthDay fromString(String str)
    {
        // the string must be 10 characters long with the dashes at the appropriate position
        if (str.length() == 10 &&
            Character.isDigit(str.charAt(0)) &&
            Character.isDigit(str.charAt(1)) &&
            Character.isDigit(str.charAt(2)) &&
            Character.isDigit(str.charAt(3)) &&
            str.charAt(4) == '-' &&
            Character.isDigit(str.charAt(5)) &&
            Character.isDigit(str.charAt(6)) &&
            str.charAt(7) == '-' &&
            Character.isDigit(str.charAt(8)) &&
            Character.isDigit(str.charAt(9)))
        {
            // Only the shape is checked. Month and day pass on unchecked, so "2007-02-30" gives
            // 2007-03-02. No time zone is involved, unlike the String constructor.
            int year = 1000 * (str.charAt(0) - '0') +
                        100 * (str.charAt(1) - '0') +
                        10 * (str.charAt(2) - '0') +
                        (str.charAt(3) - '0');
            int month = 10 * (str.charAt(5) - '0') +
                        (str.charAt(6) - '0');
            int day = 10 * (str.charAt(8) - '0') +
                        (str.charAt(9) - '0');
            return new YearMonthDay(year, month, day);
        }
        
        // unable to parse the date
        throw new RuntimeException("Unable to parse change point date");
    }
    
    /**
     * Presents this YearMonthDay as a GMT date.
     * 
     * @return A date that represents the UTC date in this change point. The time part is reduced to 00:00:00.000
     */
    public Date toGMTDate()
    {
        return toDate(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Presents this YearMonthDay as a date in the engine's time zone. 
     * 
     * @return A date that represents this change point date in the Engine's time zone. The time part is reduced to
     * 00:00:00.000
     */
    public Date toEngineDate()
    {
        return toDate(ENGINE_TIME_ZONE);
    }

    /**
     * Presents this YearMonthDay as a date in the JVM's default time zone. 
     * 
     * @return A date that represents this change point date in the JVM's default time zone. The time part is reduced to
     * 00:00:00.000
     */
    public Date toLocalDate()
    {
        return toDate(TimeZone.getDefault());
    }
    
    /**
     * Presents this YearMonthDay as a date in a specified time zone. 
     * 
     * @param tz The time zone of the result
     * @return A date that represents this change point date in the specified time zone. The time part is reduced to
     * 00:00:00.000
     */
    public Date toDate(TimeZone tz)
    {
        int[] greg = new int[3];
        julianDayToGregorian(m_Date, greg);
        Calendar cal = new GregorianCalendar(tz);

        // set the date at midnight, then clear out the milliseconds
        cal.set(greg[0], greg[1] - 1, greg[2], 0, 0, 0);
        // A new calendar starts at the current time, and set() leaves its milliseconds alone.
        // Without this, two calls for the same date could return different instants.
        cal.clear(Calendar.MILLISECOND);
        return cal.getTime();
    }
    
    /**
     * A calendar in GMT set to midnight at the start of this date.
     */
    public Calendar getGMTCalendar()
    {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTime(toGMTDate());
        return cal;
    }

    /** The year, e.g. 2007. */
    public int getYear()
    {
        return toGregorianDate()[0];
    }

    /** The month, 1 for January to 12. */
    public int getMonth()
    {
        return toGregorianDate()[1];
    }

    /** The day of the month, from 1. */
    public int getDay()
    {
        return toGregorianDate()[2];
    }

    /**
     * Convert the change point date to three component array of integers. The
     * first element is the year (e.g. 2007), the second element is the month of
     * the year, where January is 1 (1-12), the third element is the day of the
     * month where 1 is the first day of the month.
     * 
     * @return A three component array where the first element is the
     * year (e.g. 2007) the second element is the month of
     * the year, where January is 1 (1-12), the third element is the day of the
     * month where 1 is the first day of the month.
     */
    public int[] toGregorianDate()
    {
        // A new array is returned each call, so callers may change it.
        int[] result = new int[3];
        julianDayToGregorian(m_Date, result);
        return result;
    }
    
    /**
     * Add a period to a YearMonthDay to create a new YearMonthDay
     * 
     * @param step The step size, one of {@link Calendar#DAY_OF_MONTH}, {@link Calendar#WEEK_OF_YEAR},
     * {@link Calendar#MONTH} or {@link Calendar#YEAR}
     * @param amount The amount to change the date by. This can be any value and negative
     * values are reinterpreted as a subtraction
     * @return A new YearMonthDay with the appropriate offset
     */
    public YearMonthDay add(
        int step,
        int amount
    )
    {
        // EARLIEST and LATEST mark open ends and never move. The check is by identity, so an equal
        // date built by a constructor or fromString is shifted like any other.
        if (this == EARLIEST || this == LATEST)
            return this;
        
        // add in the day parts
        if (step == Calendar.DAY_OF_MONTH)
            return new YearMonthDay(m_Date + amount);
        
        // week add a multiple of 7 days
        if (step == Calendar.WEEK_OF_YEAR)
            return new YearMonthDay(m_Date + (amount * 7));

        int[] greg = new int[3];
        julianDayToGregorian(m_Date, greg);
        
        // add in the year part
        if (step == Calendar.YEAR)
        {
            // One step back turns 29 February in a non-leap year into the 28th, e.g. 2008-02-29
            // plus one year gives 2009-02-28.
            greg[0] += amount;
            if (!isValidDate(greg))
                greg[2] -= 1;
            return new YearMonthDay(greg);
        }
        
        // loop to add in the month part
        if (step == Calendar.MONTH)
        {
            greg[1] += amount;
            // Months carry into years in either direction, e.g. month 1 minus 2 gives month 11 of
            // the previous year.
            while (greg[1] < 1)
            {
                greg[1] += 12;
                greg[0] -= 1;
            }
            while (greg[1] > 12)
            {
                greg[1] -= 12;
                greg[0] += 1;
            }
            
            // now fix up the date to account for days past the end of the month
            while (greg[2] > 28 && !isValidDate(greg))
                greg[2] -= 1;
            // An overshooting day has been stepped back to the month's last day, e.g. 2007-01-31
            // plus one month gives 2007-02-28.
            return new YearMonthDay(greg);
        }
        
        // Any other step, including other Calendar fields, is rejected.
        throw new RuntimeException("Unknown date step");
    }

    /**
     * Retrieve the julian day number which serves as this changepoint date's
     * internal representation.
     * 
     * @return The days component
     */
    public int getDateValue()
    {
        // The value is pure arithmetic on the date, so it can be stored and given back to
        // fromValue.
        return m_Date;
    }
    
    /**
     * Recreate a YearMonthDay from a chunk of data saved
     * from getDateValue().
     */
    public static YearMonthDay fromValue(int dateValue)
    {
        // need a fix up incase the days are actually use to define earliest or latest
        if (dateValue == EARLIEST.m_Date)
            return EARLIEST;
        // Stored sentinel days come back as the shared instances, which keeps add()'s identity
        // check working.
        if (dateValue == LATEST.m_Date)
            return LATEST;
        return new YearMonthDay(dateValue);
    }
    
    /**
     * Calculate the number of days in a given month of the given year.
     * 
     * @param year
     * @param month
     * @return The number of days in that month
     */
    public static int daysInMonth(int year, int month)
    {
        // This counts days from the 1st to the next month's 1st, e.g. 2008, month 2 gives 29. The
        // start is built by the constructor, so add() always moves it.
        YearMonthDay currentMonth = new YearMonthDay(year, month, 1);
        YearMonthDay nextMonth = currentMonth.add(Calendar.MONTH, 1);
        return nextMonth.m_Date - currentMonth.m_Date;
    }
    
    /**
     * Whether the year (1-9999), month (1-12) and day name a real day.
     */
    private static boolean isValidDate(int[] greg)
    {
        if (greg[0] < 1 || greg[0] > 9999 || greg[1] < 1 || greg[1] > 12 || greg[2] < 1)
            return false;
        int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        int max = days[greg[1] - 1];
        if (greg[1] == 2 && (greg[0] % 4 == 0 && (greg[0] % 100 != 0 || greg[0] % 400 == 0)))
            max = 29;
        return greg[2] <= max;
    }

    /**
     * Converts the given date in gregorian format (YYYY MM DD) to a julian day number.
     * @param gregorianDate integer array of the 3 parts of the date (i.e. YYYY MM DD)
     * @return the julian day number
     */
    private static int calculateJulianDay(int[] gregorianDate)
    {
        return calculateJulianDay(gregorianDate[0], gregorianDate[1], gregorianDate[2]);
    }
    
    /**
     * Converts the given date in gregorian format (YYYY MM DD) to a julian day number.
     *
     * @param in_y the year
     * @param in_m the month (1-12)
     * @param in_d the day of the month
     * @return the julian day number
     */
    private static int calculateJulianDay(int in_y, int in_m, int in_d)
    {
        // unpack into a leap year day offset
        return (1461*(in_y+4800+(in_m-14)/12))/4 + (367*(in_m-2-12*((in_m-14)/12)))/12 - (3*((in_y+4900+(in_m-14)/12)/100))/4 + in_d-32075;
    }
    
    /**
     * Converts the given julian day number into the y, m and d components.
     * The result is put into an integer array. 
     * @param in_jd the julian day number
     * @param result integer array of 3 to hold gregorian year, month and day values
     */
    private static void julianDayToGregorian(int in_jd, int[] result)
    {
        // This is the inverse of calculateJulianDay. It writes year, month and day into
        // result[0..2] and relies on Java's truncating integer division, as the forward formula
        // does.
        int l, n, i, j;

       l = in_jd + 68569;
       n = (4*l)/146097;
       l = l - (146097*n+3)/4;
       i = (4000*(l+1))/1461001;
       l = l - (1461*i)/4 + 31;
       j = (80*l)/2447;
       result[2] = l - (2447*j)/80;
       l = j/11;
       result[1] = j + 2 - (12*l);
       result[0] = 100*(n-49) + i + l;
    }

    /**
     * readResolve (override Java Deserialization)
     * @return EARLIEST or LATEST (if this value matches EARLIEST or LATEST, respectively), otherwise this
     * @throws ObjectStreamException
     */
    private Object readResolve() throws ObjectStreamException {

        // Without this, deserialization would create new instances for the sentinel days and break
        // add()'s identity checks.
        if (m_Date == EARLIEST.m_Date)
            return EARLIEST;
        if (m_Date == LATEST.m_Date)
            return LATEST;

        return this;
    }
}
