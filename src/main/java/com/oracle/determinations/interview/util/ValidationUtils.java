package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

/**
 * Contains utility methods for validating interview data values.
 * 
 */
public final class ValidationUtils {

    /**
     * Private constructor to prevent creating instances of this class.
     */
    private ValidationUtils() { }
    
    
    /**
     * Determines whether a value is valid for an attribute.
     * 
     * @param value
     * @return True if the value is valid for the attribute. False otherwise.
     */
    public static boolean isValidValue(Attribute attr, Object value) {
        // null and uncertain are valid for every attribute. They are checked before the type
        // switch, so they never throw for an unknown type code.
        if (value == null || value == Uncertain.INSTANCE)
            return true;
        
        if (value instanceof TemporalValue) {
            // If TemporalValue, validate all the values in the object
            TemporalValue tv = (TemporalValue)value;
            
            // Each value is checked recursively, so null and uncertain entries are allowed. An
            // empty temporal value is valid.
            for (int i = 0; i < tv.size(); i++) {
                if (!isValidValue(attr, tv.getValue(i))) {
                    return false;
                }
            }
            
            return true;
        }
        else {
            // Uses the same type codes as StringUtils.parse.
            switch (attr.getValueType()) {
                case AttributeType.TEXT:
                    return true;
    
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    // Any Number subtype is accepted for both numeric codes.
                    return value instanceof Number;
                    
                case AttributeType.DATETIME:
                    return value instanceof Date;
                    
                case AttributeType.DATE:
                    return value instanceof YearMonthDay;
                    
                case AttributeType.TIME_OF_DAY:
                    return value instanceof TimeOfDay;
                    
                case AttributeType.BOOLEAN:
                    return value instanceof Boolean;
                    
                default:
                    throw new IllegalArgumentException("Invalid value type: " + attr.getValueType());
            }
        }
    }
    
}
