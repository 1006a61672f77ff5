/*
 * Builds a time of day from three numeric parameters. Each is truncated to an int and
 * range-checked, and values in range go straight into a TimeOfDay with no calendar involved. The
 * constructor's type checks run again when readResolve rebuilds a deserialized instance.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 * Builds a time of day from hour, minute and second numbers.
 */
public final class ExpressionMakeTimeOfDay extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = 5963605934308708866L;
  
  public ExpressionMakeTimeOfDay(Expression hourExression, Expression minuteExpression, Expression secondExpression) {
    super(hourExression, minuteExpression, secondExpression);
    // Check for numeric parameters
    if((hourExression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeTimeOfDay expression needs a number as its hour parameter, got "+AttributeType.toString(hourExression.getValueType()));
    if((minuteExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeTimeOfDay expression needs a number as its minute parameter, got "+AttributeType.toString(minuteExpression.getValueType()));
    if((secondExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeTimeOfDay expression needs a number as its second parameter, got "+AttributeType.toString(secondExpression.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    // Input parms: params[0] -> hour, params[1] -> minute, params[2] -> second
    Object hourObject = params[0];
    Object minuteObject = params[1];
    Object secondObject = params[2];
    // intValue truncates toward zero, so 9.75 hours becomes hour 9 and -0.5 seconds becomes 0,
    // which then passes the range check.
    int hourInteger = ((Number)hourObject).intValue();
    int minuteInteger = ((Number)minuteObject).intValue();
    int secondInteger = ((Number)secondObject).intValue();
    // Nothing rolls over here: 24:00:00 or 10:60:00 throws, and a second of 60 is rejected. The
    // accepted span runs from 00:00:00 to 23:59:59.
    if(hourInteger < 0 || hourInteger > 23 || minuteInteger < 0 || minuteInteger > 59 || secondInteger < 0 || secondInteger > 59)
      throw new IllegalArgumentException("Invalid time of day specified in MakeTimeOfDay");
    // Fractions lost in truncation never reach the TimeOfDay, so 1.5 minutes becomes minute 1 and
    // the second parameter is kept as given.
    return new TimeOfDay(hourInteger, minuteInteger, secondInteger);
  }
  
  public byte getValueType() {
    return AttributeType.TIME_OF_DAY;
  }
  
  public String toString() {
    return "ExpressionMakeTimeOfDay { HourExpression = "+m_SubExpressions[0]+" ; MinuteExpression = "+m_SubExpressions[1]+" ; SecondExpression = "+m_SubExpressions[2]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionMakeTimeOfDay(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
  }
}
