/*
 * Describes API versions scheduled for removal, each recording the product, function, version
 * string and a 1-based removal month and year. The known versions are static instances, and all of
 * them are also gathered in the AllInfo array. getExpiresIn6Months scans that array and returns
 * the entries whose removal falls no later than six months from now, including those already past.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class APIDeprecationInfo
{

  private final SessionProductType product;
  private final SessionFunctionType function;
  private final String             functionVersion;

  /**
   * 1-based (1 to 12), because getExpiresIn6Months compares it against a month converted from
   * Calendar's 0-based value.
   */
  private final int removeMonth;
  private final int removeYear;





  // added info must be added to AllInfo below

  public static APIDeprecationInfo ASSESS_SERVICE_11             = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "11.0",   5,  2018 );
  /**
   * Static fields initialize in textual order, so these constants must stay above AllInfo or the
   * array would hold nulls.
   */
  public static APIDeprecationInfo ASSESS_SERVICE_12             = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "12.0",   5,  2018 );
  public static APIDeprecationInfo ASSESS_SERVICE_122            = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "12.2",  11,  2018 );
  public static APIDeprecationInfo ANSWER_SERVICE_121            = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ANSWER, "12.1",   8,  2018 );
  public static APIDeprecationInfo ANSWER_SERVICE_122            = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ANSWER, "12.2",  11,  2018 );
  public static APIDeprecationInfo INTERVIEW_SERVICE_121         = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.1",   8,  2018);
  public static APIDeprecationInfo INTERVIEW_SERVICE_122         = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2",  11,  2018 );
  public static APIDeprecationInfo INTERVIEW_SERVICE_1221        = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2.1",  2,  2019 );
  public static APIDeprecationInfo INTERVIEW_SERVICE_1222        = new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2.2",  5,  2019 );
  public static APIDeprecationInfo JS_EMBEDDED_INTERVIEWS_1227   = new APIDeprecationInfo( SessionProductType.WEB_DETERMINATIONS, SessionFunctionType.INTERVIEW, "12.2.7",   10,  2018 );





  private APIDeprecationInfo( final SessionProductType product,
                              final SessionFunctionType function,
                              final String functionVersion,
                              final int removeMonth,
                              final int removeYear)
  {
    this.product         = product;
    this.function        = function;
    this.functionVersion = functionVersion;
    this.removeMonth     = removeMonth;
    this.removeYear      = removeYear;
  }





  public SessionProductType getProduct()
  {
    return this.product;
  }





  public SessionFunctionType getFunction()
  {
    return this.function;
  }





  public String getFunctionVersion()
  {
    return this.functionVersion;
  }





  public int getRemoveMonth()
  {
    return this.removeMonth;
  }





  public int getRemoveYear()
  {
    return this.removeYear;
  }




  // all added info must be included in the array below

  private static APIDeprecationInfo[] AllInfo = new APIDeprecationInfo[] {
      ASSESS_SERVICE_11,
      ASSESS_SERVICE_12,
      ASSESS_SERVICE_122,
      ANSWER_SERVICE_121,
      ANSWER_SERVICE_122,
      INTERVIEW_SERVICE_121,
      INTERVIEW_SERVICE_122,
      INTERVIEW_SERVICE_1221,
      INTERVIEW_SERVICE_1222,
      JS_EMBEDDED_INTERVIEWS_1227
  };





  /**
   * Builds a new list on each call, kept in AllInfo order, using the current date in the default
   * time zone.
   */
  public static List<APIDeprecationInfo> getExpiresIn6Months()
  {
    final Calendar        calendar   = new GregorianCalendar();
    // Calendar.MONTH is 0-based, so adding 7 gives the 1-based month six months ahead. In August
    // (7), maxMonth becomes 14, which wraps to 2, February of next year.
    int                   maxMonth   = calendar.get( Calendar.MONTH ) + 7;
    int                   maxYear    = calendar.get( Calendar.YEAR );

    // The largest possible sum is 18 (December), which wraps to 6, June; a sum of 12 needs no
    // wrap.
    if (maxMonth > 12) {
      maxMonth %= 12;
      ++maxYear;
    }

    final List<APIDeprecationInfo> result = new ArrayList<APIDeprecationInfo>();

    for (final APIDeprecationInfo info : AllInfo)
    {
      // With maxMonth 2 of year Y, removals in month 11 of Y-1 and month 2 of Y match, while month
      // 5 of Y does not.
      if ((info.getRemoveYear() < maxYear) ||
          ((info.getRemoveYear() == maxYear) &&
           (info.getRemoveMonth() <= maxMonth)))
      {
        result.add( info );
      }
    }

    return result;
  }
}
