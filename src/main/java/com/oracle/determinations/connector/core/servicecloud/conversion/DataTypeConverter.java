/*
 * Converts single field values in both directions between the hub's string representation and the
 * typed values held by engine attributes. Each public entry point first handles empty input, then
 * applies a field's enumeration mapping if it has one, and otherwise dispatches on the attribute's
 * value type to a private per-type pair of converters. Each per-type converter checks the hub
 * field's declared type first and throws TypeMismatchError when that type does not fit. Malformed
 * text raises DataConversionError. No state is shared between calls apart from the error logger.
 */
package com.oracle.determinations.connector.core.servicecloud.conversion;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.connector.core.servicecloud.exception.DataConversionError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.TypeMismatchError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;

/**
 * The <code>DataTypeConverter</code> class is a utility class used to convert values between the given HUB data format
 * and the given Object Pool data format.
 *
 */
public class DataTypeConverter {

    /**
     * Records enumeration lookups that find no mapping; rnToOPA logs here instead of throwing.
     */
    private static final Logger logger = LogManager.getLogger("DataAdapterErrorLogger");

   /**
    * Converts a given HUB data record field value to an Object Pool value of the given OP attribute.   The types must be compatible.
    * @param rnField the HUB field the value comes from
    * @param rnValue the HUB value
    * @param opaAttr the target attribute
    * @return the converted value, or Uncertain for a null or empty value
    */
    public static Object rnToOPA(HubField rnField, String rnValue, Attribute opaAttr)
    {
        // Empty and null input both become Uncertain before any mapping or parsing, so the
        // per-type parsers never see an empty string.
        if (rnValue == null || rnValue.length() == 0)
            return Uncertain.INSTANCE;

        // first check enum mapping and see if we have an enum handler defined for it
        if (rnField.hasEnumeration())
        {
            // The mapping is found through the field's own table, so a field that reports an
            // enumeration must also carry a valid mapping id.
            EnumMapping map = rnField.getTable().getMapping().getEnumMapping(rnField.getEnumMappingId());
            String attrEnumVal = map.toAttrEnumVal(rnValue);
            if (attrEnumVal == null) {
                logger.error(RNLoggingUtil.getLoggableErrorMessage("OPA-RN-1", "The value '" + rnValue + "' of attribute '" + opaAttr.getName() + "' has no mapping with an enumerated value."));
                // An unmapped enumeration value yields null, not Uncertain, and the caller gets no
                // exception.
                return null;
            }

            // if there's a matching enum description with this value, then use it.
            if (opaAttr.getEnumeration() != null)
            {
                // Any attribute with its own enumeration takes the mapped value as a string,
                // whatever its value type.
                return attrEnumVal;
            }

            // A mapped value is used directly only for text attributes. For other types the
            // original hub string, not the mapped one, falls through to the type switch below.
            if ( attrEnumVal != null && opaAttr.getValueType() == AttributeType.TEXT)
                return attrEnumVal;
        }


        // Number and currency both convert to Double.
        switch (opaAttr.getValueType()) {
            case AttributeType.TEXT:
                return rnToOPAText(rnField, rnValue, opaAttr);

            // Number and currency share one parser because both are held as Double.
            case AttributeType.NUMBER:
                return rnToOPANumber(rnField, rnValue, opaAttr);

            case AttributeType.CURRENCY:
                return rnToOPANumber(rnField, rnValue, opaAttr);

            case AttributeType.DATE:
                return rnToOPAYmd(rnField, rnValue, opaAttr);

            case AttributeType.BOOLEAN:
                return rnToOPABoolean(rnField, rnValue, opaAttr);

            case AttributeType.DATETIME:
                return rnToOPADateTime(rnField, rnValue, opaAttr);

            case AttributeType.TIME_OF_DAY:
                return rnToOPATimeOfDay(rnField, rnValue, opaAttr);

            default:
                throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) + " is not a supported type by the Service Cloud Connector.");
        }
    }

    /**
     * Converts a given Object Pool attribute value to a string value of the given HUB field.   The types must be compatible.
     * @param opaAttr the source attribute
     * @param opaValue the attribute value
     * @param rnField the target HUB field
     * @return the converted value, or null for a null or uncertain value
     */
    public static String opaToRN(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        // Both null and Uncertain write back as null, so the hub field receives no value.
        if (opaValue == null || opaValue == Uncertain.INSTANCE)
            return null;

        // Values that change over time cannot be stored in a single hub field and are rejected
        // before any enumeration or type handling.
        if (opaValue instanceof TemporalValue)
        {
            throw new DataConversionError("OPA-RN-301", rnField, opaValue, opaAttr);
        }

        // Decode Enum Value(s)
        if (rnField.hasEnumeration()) {
            EnumMapping enumMapping = rnField.getTable().getMapping().getEnumMapping(rnField.getEnumMappingId());
            String value = null, origValue = null;
            if (Double.class.isAssignableFrom(opaValue.getClass())) {
                // Numbers are formatted with at most eight fraction digits and no trailing zeros,
                // so 3.0 becomes "3" and 2.5 becomes "2.5". The result must already be a mapping
                // id; no reverse lookup is done for numbers.
                value = origValue = new DecimalFormat("#.########").format(opaValue);
                if (! enumMapping.hasId(value))
                    value = null;
            } else {
                // Any value that is not a Double is cast to String here.
                value = origValue = (String) opaValue;
                if (value.length() == 0)
                    return null;
                // String values are treated as attribute enumeration values and translated to the
                // hub's id. Null means there is no mapping.
                value = enumMapping.toDataSourceId(value);
                // Pre-122 enumerations fall back to using the raw value as a library id. For
                // example, "42" is returned unchanged, while "abc" fails to parse and is reported
                // as an invalid id.
                if (opaAttr.getEnumeration() != null && opaAttr.getEnumeration().isPre122() && value == null) {
                    // If the value is numeric, assume library ID.
                    try {
                        // we only want to make sure the library ID value is numeric
                        @SuppressWarnings("unused")
                        double dummy = Double.parseDouble(origValue);
                        return origValue;
                    } catch (Exception e2) {
                        throw new DataConversionError("The value '" + origValue + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
                    }
                }
            }
            // Both branches end here when no id was found, and the message quotes the value as the
            // engine held it.
            if (value == null)
                throw new DataConversionError("The value '" + origValue + "' for attribute '" + opaAttr.getName() + "' is not a valid NAMED_ID or NAMED_ID_HIERARCHY.");
            return value;
        }
        switch (opaAttr.getValueType()) {
            case AttributeType.TEXT:
                return opaToRNText(opaAttr, opaValue, rnField);

            case AttributeType.NUMBER:
                return opaToRNNumber(opaAttr, opaValue, rnField);

            case AttributeType.CURRENCY:
                return opaToRNCurrency(opaAttr, opaValue, rnField);

            case AttributeType.DATE:
                return opaToRNDate(opaAttr, opaValue, rnField);

            case AttributeType.BOOLEAN:
                return opaToRNBoolean(opaAttr, opaValue, rnField);

            case AttributeType.DATETIME:
                return opaToRNDateTime(opaAttr, opaValue, rnField);

            case AttributeType.TIME_OF_DAY:
                return opaToRNTimeOfDay(opaAttr, opaValue, rnField);
            default:
                throw new DataConversionError(AttributeType.toString(opaAttr.getValueType()) + " is not a supported type by the Service Cloud Connector.");
        }
    }

    /**
     * The hub field must be declared BOOLEAN. It accepts "1" or "true" and "0" or "false", with
     * the words matched case-insensitively. Any other text, such as "yes", is a conversion error.
     */
    private static Boolean rnToOPABoolean(HubField rnField, String rnValue, Attribute opaAttr)
    {
        Boolean result;

        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.BOOLEAN) {
            if (rnValue.equals("1") || rnValue.equalsIgnoreCase("true"))
                result = true;
            else if (rnValue.equals("0") || rnValue.equalsIgnoreCase("false"))
                result = false;
            else
                throw new DataConversionError(rnField, rnValue, opaAttr);
        }
        else
            throw new TypeMismatchError(rnField, opaAttr);

        return result;
    }

    private static String opaToRNBoolean(Attribute opaAttr, Object opaValue, HubField rnField)
    {

        // Only Boolean.TRUE writes "true"; any other non-null value writes "false".
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.BOOLEAN)
            return ((Boolean.TRUE.equals(opaValue)) ? "true" : "false");

        throw new TypeMismatchError(rnField, opaAttr);
    }

    /**
     * Integer-typed fields are parsed as long, so "12" becomes 12.0 but "12.5" fails. String and
     * decimal fields accept any Double syntax. The catch covers only NumberFormatException, so a
     * TypeMismatchError from the default branch passes through unchanged.
     */
    private static Double rnToOPANumber(HubField rnField, String rnValue, Attribute opaAttr)
    {
        try {
            switch (rnField.getRnFieldType().getValue()) {
                case LONG:
                case INTEGER:
                    long lval = Long.parseLong(rnValue);
                    return (Long.valueOf(lval)).doubleValue();
                case STRING:
                case DECIMAL:
                    return Double.parseDouble(rnValue);
                default:
                    throw new TypeMismatchError(rnField, opaAttr);
            }
        } catch (NumberFormatException ne) {
            throw new DataConversionError(rnField, rnValue, opaAttr, ne);
        }
    }

    /**
     * The value must be a Double, because the number path parses numbers only to Double.
     */
    private static String opaToRNNumber(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        Double value = (Double)opaValue;

        switch (rnField.getRnFieldType().getValue()) {
            case LONG:
            case INTEGER:
                // Math.round rounds halves upward, so 2.5 gives "3" and -2.5 gives "-2".
                long lval = Math.round(value.doubleValue());
                return Long.toString(lval);
            case STRING:
            case DECIMAL:
                // Double.toString is used as is, so 12.0 becomes "12.0" and 10000000.0 becomes
                // "1.0E7".
                return value.toString();
            default:
                throw new TypeMismatchError(rnField, opaAttr);
        }
    }

    /**
     * Follows the same rules as opaToRNNumber.
     */
    private static String opaToRNCurrency(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        Double value = (Double)opaValue;

        // Currency is written out as a normal number value.

        switch (rnField.getRnFieldType().getValue()) {
            case LONG:
            case INTEGER:
                long lval = Math.round(value.doubleValue());
                return Long.toString(lval);
            case STRING:
            case DECIMAL:
                return value.toString();
            default:
                throw new TypeMismatchError(rnField, opaAttr);
        }
    }

    /**
     * Expects year-month-day in a DATE field with an optional trailing Z. For example,
     * "2007-10-23Z" yields year 2007, month 10, day 23. The month is passed through without
     * adjustment.
     */
    private static YearMonthDay rnToOPAYmd(HubField rnField, String rnValue, Attribute opaAttr)
    {

        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATE) {
            //remove trailing Z
            if (rnValue.endsWith("Z"))
                rnValue = rnValue.substring(0, rnValue.length()-1);

            // StringTokenizer skips empty tokens, so "2007--10-23" still yields three parts.
            StringTokenizer t = new StringTokenizer(rnValue, "-");

            if (t.countTokens() != 3)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            String year = t.nextToken();
            String mon  = t.nextToken();
            String day = t.nextToken();

            try {
                int iYear = Integer.parseInt(year);
                int iMon  = Integer.parseInt(mon);
                int iDay = Integer.parseInt(day);

                return new YearMonthDay(iYear, iMon, iDay);
            }
            catch(IllegalArgumentException ie) {
                throw new DataConversionError(rnField, rnValue, opaAttr, ie);
            }
            catch (RuntimeException re)
            {
                throw new DataConversionError(rnField, rnValue, opaAttr, re);
            }
        }
        else
            throw new TypeMismatchError(rnField, opaAttr);

    }

    /**
     * The value must be a YearMonthDay; its own toString supplies the written form.
     */
    private static String opaToRNDate(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATE) {
            YearMonthDay ymd = (YearMonthDay)opaValue;
            return ymd.toString();
        }

        throw new TypeMismatchError(rnField, opaAttr);
    }

    /**
     * Parses a UTC timestamp such as "2007-10-23T16:46:14Z" into a Date. Fractional seconds are
     * dropped and milliseconds stay zero because the calendar is cleared.
     */
    private static Date rnToOPADateTime(HubField rnField, String rnValue, Attribute opaAttr)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATETIME) {

            //parse for ISO 8601 dateTime (e.g., 2007-10-23T16:46:14Z).
            //for separating date from time.
            int i = rnValue.indexOf('T');

            if (i == -1)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            // For the example, dateComp is "2007-10-23" and timeComp is "16:46:14Z". The Z stays
            // attached to the seconds token.
            String dateComp = rnValue.substring(0, i);
            String timeComp = rnValue.substring(i+1);

            // Consecutive '-' are merged here as well.
            StringTokenizer dt = new StringTokenizer(dateComp, "-");

            if (dt.countTokens() != 3)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            String year = dt.nextToken();
            String mon  = dt.nextToken();
            String day = dt.nextToken();

            int iYear, iMon, iDay;
            try {
                iYear = Integer.parseInt(year);
                iMon  = Integer.parseInt(mon) - 1;    //GregorianCalender is zero-based.
                iDay = Integer.parseInt(day);
            }
            catch (NumberFormatException ne) {
                throw new DataConversionError(rnField, rnValue, opaAttr, ne);
            }

            StringTokenizer tt = new StringTokenizer(timeComp, ":");

            // Exactly three colon-separated parts are required, so "16:46Z" is rejected.
            if (tt.countTokens() != 3)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            // The Z is looked up anywhere in the whole value, not only at its end.
            i = rnValue.indexOf('Z');

            if (i == -1)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            try {
                String hour   = tt.nextToken();
                String min    = tt.nextToken();
                String sec  = tt.nextToken();

                int iHour = Integer.parseInt(hour);
                int iMin  = Integer.parseInt(min);


                // we allow missing fraction.
                int isec = sec.contains(".")?sec.indexOf('.'):sec.length() - 1;
                int iSec  = Integer.parseInt(sec.substring(0, isec));

                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                // A strict calendar makes out-of-range fields such as month 13 or hour 25 throw
                // IllegalArgumentException when getTime is called, and the catch below turns that
                // into a conversion error.
                cal.setLenient(false);
                // Clearing removes the current time's milliseconds, so the same input always gives
                // the same Date.
                cal.clear();
                cal.set(iYear, iMon, iDay, iHour, iMin, iSec);

                return cal.getTime();
            }
            catch(IllegalArgumentException ie) {
                throw new DataConversionError(rnField, rnValue, opaAttr, ie);
            }
        }
        else
            throw new TypeMismatchError(rnField, opaAttr);
    }

    /**
     * The value must be a Date. Its fields are read in GMT to match the parser, and milliseconds
     * are dropped.
     */
    private static String opaToRNDateTime(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.DATETIME) {

            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.setTime((Date)opaValue);
            int year = cal.get(Calendar.YEAR);
            int mon = cal.get(Calendar.MONTH) + 1; //Calendar is zero-based.
            int day  = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            int sec = cal.get(Calendar.SECOND);

            // Fixed-width patterns pad each field, so 5 March 2009 at 7:04:09 GMT becomes
            // "2009-03-05T07:04:09Z", the same shape rnToOPADateTime reads.
            return MessageFormat.format("{0,number,0000}-{1,number,00}-{2,number,00}T{3,number,00}:{4,number,00}:{5,number,00}Z",
                    year, mon, day, hour, min, sec);

        }
        else
            throw new TypeMismatchError(rnField, opaAttr);
    }

    /**
     * Times of day are held in STRING fields as three colon-separated numbers, for example
     * "09:05:30" becomes hour 9, minute 5, second 30. Any range check is left to the TimeOfDay
     * constructor.
     */
    private static TimeOfDay rnToOPATimeOfDay(HubField rnField, String rnValue, Attribute opaAttr)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {

            StringTokenizer t = new StringTokenizer(rnValue, ":");

            if (t.countTokens() != 3)
                throw new DataConversionError(rnField, rnValue, opaAttr);

            String hour   = t.nextToken();
            String min    = t.nextToken();
            String sec  = t.nextToken();

            try {
                int iHour = Integer.parseInt(hour);
                int iMin  = Integer.parseInt(min);
                int iSec  = Integer.parseInt(sec);

                return new TimeOfDay(iHour, iMin, iSec);
            }
            catch(IllegalArgumentException ie) {
                throw new DataConversionError(rnField, rnValue, opaAttr, ie);
            }
        }
        else
            throw new TypeMismatchError(rnField, opaAttr);
    }

    private static String opaToRNTimeOfDay(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {

            TimeOfDay tod = (TimeOfDay)opaValue;

            // Two-digit padding makes hour 9, minute 5, second 30 write as "09:05:30", which
            // rnToOPATimeOfDay reads back.
            return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
                    tod.getHour(), tod.getMinute(), tod.getSecond());
        }

        throw new TypeMismatchError(rnField, opaAttr);
    }


    private static String rnToOPAText(HubField rnField, String rnValue, Attribute opaAttr)
    {
        // Text passes through unchanged, but only from a STRING field.
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {
            return rnValue;
        }

        throw new TypeMismatchError(rnField, opaAttr);
    }

    private static String opaToRNText(Attribute opaAttr, Object opaValue, HubField rnField)
    {
        if (rnField.getRnFieldType().getValue() == RNFieldType.FieldType.STRING) {
            // The value's own toString is written, so a non-String value gets its default text
            // form.
            return opaValue.toString();
        }

        throw new TypeMismatchError(rnField, opaAttr);
    }
}
