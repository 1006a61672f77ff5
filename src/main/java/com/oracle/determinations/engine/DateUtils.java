package com.oracle.determinations.engine;

/**
 * This is a utility class provided for dealing with dates.
 */
public final class DateUtils
{
  /** Private constructor - this isn't an object, it's a grouping of helper functions. */
  private DateUtils()
  {}
  
  /**
   * Get the number of years until the next leap year.
   */
  public static int yearsToNextLeapYear(int year)
  {
    // Returns 0 when year is itself a leap year and counts at most to 9, e.g. 1897 gives 7,
    // because 1900 is not a leap year and 1904 is.
    int years = 0;
    while( years < 9 && !validateGregorian(year+years,2,29) )
      years++;
    return years;
  }
  
  /**
   * Indexed by month 1 to 12, and index 0 is unused. February allows 29 here; non-leap years are
   * rejected further down.
   */
  private static final int[] nMonthDays = 
  {
    0,31,29,31,30,31,30,31,31,30,31,30,31
  };
  
  /**
   * Validate the components of a Gregorian date.
   * 
   * @param in_nYear
   *          The year.
   * @param in_nMonth
   *          The month.
   * @param in_nDay
   *          The day.
   * @return <b>true</b> if the parameters represent a valid Gregorian date,
   *         otherwise <b>false</b>.
   */
  public static boolean validateGregorian(int in_nYear, int in_nMonth, int in_nDay)
  {
    // Check the month.
    if(in_nMonth < 1 || in_nMonth > 12)
      return false;

    // Check the day of the month.
    if(in_nDay < 1 || in_nDay > nMonthDays[in_nMonth])
      return false;

    // Check the year.
    if(in_nYear < 1 || in_nYear > 9999)
      return false;

    // Calculate if we have a leap year.
    boolean bLeapYear;
    // Leap years are every fourth year, except century years not divisible by 400, e.g. 1900 is
    // not a leap year and 2000 is.
    if((in_nYear % 4) == 0)
    {
      if((in_nYear % 100) == 0)
      {
        if(in_nYear % 400 == 0)
          bLeapYear = true;
        else
          bLeapYear = false;
      }
      else
      {
        bLeapYear = true;
      }
    }
    else
    {
      bLeapYear = false;
    }

    // A non-leap year has no February 29.
    if(!bLeapYear && (in_nMonth == 2) && (in_nDay > 28))
      return false;

    // If we made it this far then all is good.
    return true;
  }
  
  /**
   * Convenience method to validate an array consisting of the three values
   * for year, month and day.
   */
  public static boolean validateGregorian(int[] gregorianDate)
  {
    // The array is read as year, month and day. Fewer than three elements throws
    // ArrayIndexOutOfBoundsException.
    return validateGregorian(gregorianDate[0],gregorianDate[1],gregorianDate[2]);
  }
  
}
