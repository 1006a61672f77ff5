package com.oracle.determinations.interview.web.v2_0.exceptions;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.TimeZone;

/**
 * A date-time value that does not exist in the rulebase's time zone (it falls in a daylight saving gap).
 */
public class JSONDateTimeNotExistError extends JSONDataException
{
    private static final long serialVersionUID = 1L;

    private final String value;
    private final String attributeId;

    public JSONDateTimeNotExistError(String value, String attributeId, InterviewInstanceIdentifier instance, TimeZone timeZone)
    {
        super("The date-time \"" + value + "\" of attribute \"" + attributeId + "\" in instance \"" + instance
              + "\" does not exist in the time zone " + (timeZone == null ? "" : timeZone.getID()));
        this.value = value;
        this.attributeId = attributeId;
    }

    public String getValue()
    {
        return value;
    }

    public String getAttributeId()
    {
        return attributeId;
    }
}
