package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.AttributeType;

import java.util.TimeZone;

/**
 * Attribute values to and from their JSON form (the same form as JSONInstanceData's).
 */
public final class JSONSessionData
{
    private JSONSessionData()
    {
    }

    public static Object attrValFromJSON(Object jsonVal, byte type, TimeZone tz)
    {
        return JSONInstanceData.attrValFromJSON(jsonVal, type, tz);
    }

    /**
     * A value typed into a form field: "" is no value (null); numbers, booleans ("true", "false")
     * and the text forms of dates and times are read by value type.
     */
    public static Object attrValFromText(String text, byte type, TimeZone tz)
    {
        if (text == null)
            return null;
        String s = type == AttributeType.TEXT ? text : text.trim();
        if (type != AttributeType.TEXT && s.length() == 0)
            return null;
        if ((type & AttributeType.NUMBER_OR_CURRENCY) != 0)
            return attrValFromJSON(Double.valueOf(s), type, tz);
        if (type == AttributeType.BOOLEAN)
        {
            if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
                throw new IllegalArgumentException("expected true or false.");
            return attrValFromJSON(Boolean.valueOf(s), type, tz);
        }
        return attrValFromJSON(s, type, tz);
    }

    public static Object attrValToJSON(Object attrVal, byte type, TimeZone tz)
    {
        return JSONInstanceData.attrValToJSON(attrVal, type, tz);
    }
}
