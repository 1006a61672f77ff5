/*
 * Keeps a fixed catalogue of server and embedded-interview API versions, each paired with the
 * month and year it is due to be removed, and reports which of them fall due within the coming six
 * months. Instances are built only by the private constructor, for the public constants, which are
 * gathered in AllInfo. getExpiresIn6Months checks that array against the current calendar date, so
 * a new constant is reported only once it is also added there.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class APIDeprecationInfo
{

    /**
     * These five final fields identify one API version and its removal time; toString writes them
     * out using the product and function ids.
     */
    private final SessionProductType product;
    private final SessionFunctionType function;
    private final String functionVersion;
    /**
     * A 1-based month (1 to 12), since getExpiresIn6Months compares it with a 1-based limit month;
     * removeYear is the full calendar year.
     */
    private final int removeMonth;
    private final int removeYear;

    /**
     * ASSESS/Server/11.0
     */
    public static      APIDeprecationInfo ASSESS_SERVICE_11 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "11.0", 5, 2018);

    /**
     * ASSESS/Server/12.0
     */
    public static       APIDeprecationInfo ASSESS_SERVICE_12 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "12.0", 5, 2018);

    /**
     * ASSESS/Server/12.2
     */
    public static       APIDeprecationInfo ASSESS_SERVICE_122 =
            new APIDeprecationInfo( SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ASSESS, "12.2", 11, 2018);

    /**
     * ANSWER/Server/12.1
     */
    public static      APIDeprecationInfo ANSWER_SERVICE_121 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ANSWER, "12.1", 8, 2018);

    /**
     * ANSWER/Server/12.2
     */
    public static      APIDeprecationInfo ANSWER_SERVICE_122 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.ANSWER, "12.2", 11, 2018);

    /**
     * INTERVIEW/Server/12.1
     */
    public static      APIDeprecationInfo INTERVIEW_SERVICE_121 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.1", 8, 2018);

    /**
     * INTERVIEW/Server/12.2
     */
    public static      APIDeprecationInfo INTERVIEW_SERVICE_122 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2", 11, 2018);

    /**
     * INTERVIEW/Server/12.2.1
     */
    public static      APIDeprecationInfo INTERVIEW_SERVICE_1221 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2.1", 2, 2019);

    /**
     * INTERVIEW/Server/12.2.2
     */
    public static      APIDeprecationInfo INTERVIEW_SERVICE_1222 =
            new APIDeprecationInfo(SessionProductType.DETERMINATIONS_SERVER, SessionFunctionType.INTERVIEW, "12.2.2", 5, 2019);



    /**
     * Web Determinations JS embedded interviews/12.2.7
     */
    public static      APIDeprecationInfo JS_EMBEDDED_INTERVIEWS_1227 =
            new APIDeprecationInfo(SessionProductType.WEB_DETERMINATIONS, SessionFunctionType.INTERVIEW, "12.2.7", 10, 2018);


    /**
     * Only entries listed here are checked by getExpiresIn6Months, and their order here sets the
     * order of its result list.
     */
    private static APIDeprecationInfo[] AllInfo = {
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



    private APIDeprecationInfo(SessionProductType product, SessionFunctionType function, String functionVersion, int removalMonth, int removalYear) {
        this.product = product;
        this.function = function;
        this.functionVersion = functionVersion;
        this.removeMonth = removalMonth;
        this.removeYear = removalYear;
    }

    public SessionProductType getProduct() {
        return product;
    }

    public SessionFunctionType getFunction() {
        return function;
    }

    public String getFunctionVersion() {
        return functionVersion;
    }

    public int getRemoveMonth() {
        return removeMonth;
    }

    public int getRemoveYear() {
        return removeYear;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("product: ").append(product.getId())
                .append(", function: ").append(function.getId())
                .append(", functionVersion: ").append(functionVersion)
                .append(", removeMonth: ").append(removeMonth)
                .append(", removeYear: ").append(removeYear)
                .append("}");

        return sb.toString();
    }

    /**
     * Get those APIs that will be removed in the next 6 months
     */
    public static List<APIDeprecationInfo> getExpiresIn6Months() {
        // Reads the current date in the default time zone and locale.
        Calendar calendar = new GregorianCalendar();
        // Note: Calendar.JANUARY starts at 0, so adding 1 to get the next 6 months instead of 5 months from current month
        int maxMonth = calendar.get(Calendar.MONTH) + 7;
        int maxYear = calendar.get(Calendar.YEAR);

        // Wraps into the next year only when the limit passes 12: a current MONTH of 8 gives 15,
        // which becomes month 3 of the following year, while a MONTH of 5 gives exactly 12 and
        // stays in the current year.
        if (maxMonth > 12) {
            maxMonth = maxMonth % 12;
            maxYear = maxYear + 1;
        }

        List<APIDeprecationInfo> result = new ArrayList<>();
        // An entry qualifies when its removal year is before the limit year, or equals it with a
        // month up to and including the limit month, so removals that have already passed are
        // returned as well.
        for (APIDeprecationInfo info : AllInfo) {
            if (info.getRemoveYear() < maxYear) {// check if we're within the next year
                result.add(info);
            } else if (info.getRemoveYear() == maxYear && info.getRemoveMonth() <= maxMonth) { //check if their still within the next 6 months
                result.add(info);
            }
        }

        return result;
    }
}
