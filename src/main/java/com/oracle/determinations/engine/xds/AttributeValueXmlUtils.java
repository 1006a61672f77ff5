package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Attribute values in XML data (session data, web service requests and responses): the text of a
 * value of each type, and the typed value elements (boolean-val, number-val, currency-val,
 * text-val, date-val, datetime-val, time-val, unknown-val, uncertain-val). A temporal value is
 * written as its first value's element followed by one change-point element (date attribute, value
 * element inside) per change.
 * <p>
 * Texts: booleans "true"/"false"; numbers in plain decimal ("1500", "0.25"); dates "yyyy-MM-dd";
 * date-times "yyyy-MM-dd'T'HH:mm:ss" in the given time zone (GMT when none); times "HH:mm:ss".
 */
public final class AttributeValueXmlUtils
{
    private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private AttributeValueXmlUtils()
    {
    }

    /** The element name of a known value of the type. */
    public static String getTypeXmlElement(byte valueType)
    {
        switch (valueType)
        {
            case AttributeType.BOOLEAN: return "boolean-val";
            case AttributeType.TEXT: return "text-val";
            case AttributeType.NUMBER: return "number-val";
            case AttributeType.CURRENCY: return "currency-val";
            case AttributeType.NUMBER_OR_CURRENCY: return "number-val";
            case AttributeType.DATE: return "date-val";
            case AttributeType.DATETIME: return "datetime-val";
            case AttributeType.TIME_OF_DAY: return "time-val";
            default: throw new IllegalArgumentException("Unknown attribute type " + AttributeType.toString(valueType));
        }
    }

    /** The text of a known value; null for unknown and uncertain values. */
    public static String toXmlString(Object value, byte valueType, TimeZone tz)
    {
        if (value == null || value == Uncertain.INSTANCE)
        {
            return null;
        }
        if (value instanceof Boolean || value instanceof String || value instanceof YearMonthDay || value instanceof TimeOfDay)
        {
            return value.toString();
        }
        if (value instanceof Number)
        {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date)
        {
            if (valueType == AttributeType.DATE)
            {
                return YearMonthDay.fromDate((Date) value, zone(tz)).toString();
            }
            return dateTimeFormat(tz).format((Date) value);
        }
        throw new IllegalArgumentException("Can not write a value of " + value.getClass().getName() + " as " + AttributeType.toString(valueType));
    }

    /** The value of the text in the type; an empty text of a non-text type is unknown (null). */
    public static Object fromXmlString(byte valueType, String text, TimeZone tz)
    {
        if (text == null)
        {
            return null;
        }
        String trimmed = text.trim();
        if (valueType != AttributeType.TEXT && trimmed.length() == 0)
        {
            return null;
        }
        try
        {
            switch (valueType)
            {
                case AttributeType.BOOLEAN:
                    if ("true".equals(trimmed)) {return Boolean.TRUE;}
                    if ("false".equals(trimmed)) {return Boolean.FALSE;}
                    throw new IllegalArgumentException("Invalid boolean value: " + text);
                case AttributeType.TEXT:
                    return text;
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                case AttributeType.NUMBER_OR_CURRENCY:
                    return Double.valueOf(trimmed);
                case AttributeType.DATE:
                    return YearMonthDay.fromString(trimmed);
                case AttributeType.DATETIME:
                    return dateTimeFormat(tz).parse(trimmed);
                case AttributeType.TIME_OF_DAY:
                    return TimeOfDay.parse(trimmed);
                default:
                    throw new IllegalArgumentException("Unknown attribute type " + AttributeType.toString(valueType));
            }
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("Invalid number value: " + text, ex);
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException("Invalid date-time value: " + text, ex);
        }
    }

    /** Writes the value (typed element, or unknown-val/uncertain-val, and change points). */
    public static void writeAttributeValue(Object value, byte valueType, XMLStringBufferWriter xw, TimeZone tz)
    {
        writeAttributeValue(value, valueType, (XMLWriter) xw, tz, true);
    }

    /**
     * Writes the value; with changePoints false a temporal value is written as its first value
     * only.
     */
    public static void writeAttributeValue(Object value, byte valueType, XMLStringBufferWriter xw, TimeZone tz, boolean changePoints)
    {
        writeAttributeValue(value, valueType, (XMLWriter) xw, tz, changePoints);
    }

    /** Writes the value to any XML writer; an IOException of the writer is rethrown unchecked. */
    public static void writeAttributeValue(Object value, byte valueType, XMLWriter xw, TimeZone tz)
    {
        writeAttributeValue(value, valueType, xw, tz, true);
    }

    public static void writeAttributeValue(Object value, byte valueType, XMLWriter xw, TimeZone tz, boolean changePoints)
    {
        try
        {
            if (value instanceof TemporalValue && !changePoints)
            {
                writeSimpleValue(((TemporalValue) value).getValue(0), valueType, xw, tz);
            }
            else if (value instanceof TemporalValue)
            {
                TemporalValue tv = (TemporalValue) value;
                writeSimpleValue(tv.getValue(0), valueType, xw, tz);
                for (int idx = 1; idx < tv.size(); idx++)
                {
                    xw.openElement("change-point", new String[] {"date"}, new String[] {tv.getDate(idx).toString()});
                    writeSimpleValue(tv.getValue(idx), valueType, xw, tz);
                    xw.closeElement("change-point");
                }
            }
            else
            {
                writeSimpleValue(value, valueType, xw, tz);
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /** Writes the attribute's value for the instance, in its rulebase's time zone. */
    public static void writeAttributeValue(Attribute attr, EntityInstance inst, XMLWriter xw)
    {
        writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, inst.getSession().getRulebase().getTimeZone());
    }

    /**
     * Writes a value whose type is taken from its class (Boolean, Number, String, YearMonthDay,
     * Date, TimeOfDay); null is unknown.
     */
    public static void writeAttributeValue(Object value, XMLWriter xw, TimeZone tz)
    {
        byte type = value instanceof Boolean ? AttributeType.BOOLEAN : value instanceof Number ? AttributeType.NUMBER : value instanceof YearMonthDay ? AttributeType.DATE
            : value instanceof Date ? AttributeType.DATETIME : value instanceof TimeOfDay ? AttributeType.TIME_OF_DAY : AttributeType.TEXT;
        writeAttributeValue(value, type, xw, tz);
    }

    private static void writeSimpleValue(Object value, byte valueType, XMLWriter xw, TimeZone tz) throws IOException
    {
        if (value == null)
        {
            xw.writeElement("unknown-val");
        }
        else if (value == Uncertain.INSTANCE)
        {
            xw.writeElement("uncertain-val");
        }
        else
        {
            xw.writeElement(getTypeXmlElement(valueType), toXmlString(value, valueType, tz));
        }
    }

    /**
     * Reads what writeAttributeValue writes, starting at the value element (the walker is inside
     * its parent). Returns null when the parent has no value element.
     */
    public static Object parseAttributeValue(XMLWalker xr, TimeZone tz)
    {
        String element = xr.enterElement();
        if (element == null)
        {
            return null;
        }
        Object value = parseValueElement(element, xr, tz);
        xr.leaveElement();

        List<ChangePoint> changes = null;
        while (xr.enterElement("change-point"))
        {
            YearMonthDay date = YearMonthDay.fromString(xr.getAttribute("date"));
            String changeElement = xr.enterElement();
            Object changeValue = changeElement == null ? null : parseValueElement(changeElement, xr, tz);
            if (changeElement != null) {xr.leaveElement();}
            xr.leaveElement();
            if (changes == null) {changes = new ArrayList<ChangePoint>();}
            changes.add(new ChangePoint(date, changeValue));
        }
        return changes == null ? value : new TemporalValue(value, changes);
    }

    private static Object parseValueElement(String element, XMLWalker xr, TimeZone tz)
    {
        if ("unknown-val".equals(element))
        {
            return null;
        }
        if ("uncertain-val".equals(element))
        {
            return Uncertain.INSTANCE;
        }
        return fromXmlString(typeOfElement(element), xr.getString(), tz);
    }

    private static byte typeOfElement(String element)
    {
        if ("boolean-val".equals(element)) {return AttributeType.BOOLEAN;}
        if ("text-val".equals(element)) {return AttributeType.TEXT;}
        if ("number-val".equals(element)) {return AttributeType.NUMBER;}
        if ("currency-val".equals(element)) {return AttributeType.CURRENCY;}
        if ("date-val".equals(element)) {return AttributeType.DATE;}
        if ("datetime-val".equals(element)) {return AttributeType.DATETIME;}
        if ("time-val".equals(element)) {return AttributeType.TIME_OF_DAY;}
        throw new IllegalArgumentException("Unexpected value element " + element);
    }

    private static TimeZone zone(TimeZone tz)
    {
        return tz != null ? tz : TimeZone.getTimeZone("GMT");
    }

    private static SimpleDateFormat dateTimeFormat(TimeZone tz)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATETIME_PATTERN);
        format.setLenient(false);
        format.setTimeZone(zone(tz));
        return format;
    }
}
