package com.oracle.determinations.web.platform.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtils
{
    /**
     * Determines if the supplied date object is within the valid range for the OPA runtime. Specifically, if the
     * date's year component is within the following range.
     * 
     * <pre>
     * 0001-01-01 &lt;=  Date date  &lt;= 9999-12-31
     * </pre>
     * 
     * @param date Date to check validity for.
     * 
     * @return boolean If the date is in the valid range.
     */
    static public boolean isValidYear( final Date date )
    {
        // The year is read through a default Calendar, so it follows the default time zone and
        // locale, and a date close to midnight on 31 December or 1 January can give a different
        // year on another server. A null date throws from setTime rather than returning false.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        final int yearOfEra = calendar.get( Calendar.YEAR );
        final Integer year = new Integer ( calendar.get( Calendar.ERA ) == GregorianCalendar.BC ? 1 - yearOfEra : yearOfEra ) ;
        return isValidYear( year );
    }

    /**
     * Determines if the supplied year component of a date object is within the valid range for the OPA runtime. Specifically, if
     * the date's year is within the following range.
     * 
     * <pre>
     * 0001-01-01 &lt;=  year  &lt;= 9999-12-31
     * </pre>
     * 
     * @param year Year to check validity for.
     * 
     * @return boolean If the year is in the valid range.
     */    
    static public boolean isValidYear( final Integer year )
    {
        // Both bounds are inclusive, so 1 and 9999 pass while 0 and 10000 fail. A null year gives
        // false instead of throwing.
        return year != null && year.intValue() >= 1 && year.intValue() <= 9999;
    }

}
