package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.util.Date;

/**
 * Internal utility for validating engine constructs that are not provided by the engine API.
 */
public final class ValidationUtils {

  private ValidationUtils() {
    // Prevent instance creation.
  }

  /**
   * Determines whether the specified java value represents a valid value for the specified 
   * decision engine type. Unknown and uncertain are always considered valid.
   * 
   * @param attr  The attribute containing the value type to validate.
   * @param value The java value to validate.
   * @return True if the value is valid, false if not.
   */
  public static boolean isValidValue(Attribute attr, Object value) {
    if ((value == null) || (value == Uncertain.INSTANCE)) {
      return true;
    }
    // A temporal value is valid only if every contained value is valid for the attribute's type,
    // so an empty one is valid.
    if (value instanceof TemporalValue) {
      TemporalValue tv = (TemporalValue)value;
      for(int i = 0; i < tv.size(); i++) {
        if (!isValidValue(attr, tv.getValue(i))) {
          return false;
        }
      }
      return true;
    }
    switch (attr.getValueType()) {
      case 4 :
      case 8 :
        // Number.
        return value instanceof Number;
      case 16 :
        // Date.
        return value instanceof Date;
      case -128 :
        // Time of day.
        return value instanceof TimeOfDay;
      case 64 :
        // Date and time.
        return value instanceof Date;
      case 1 :
        // Only Boolean objects pass; strings such as "true" are rejected.
        return value instanceof Boolean;
      case 2 :
        // Text.
        return true;
      default:
        // An unrecognised type code throws instead of returning false.
        throw new IllegalArgumentException("Invalid value type: " + attr.getValueType());
    }
  }
  
}
