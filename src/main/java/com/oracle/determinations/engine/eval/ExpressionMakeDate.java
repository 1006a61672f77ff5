/*
 * Turns three numeric parameters into a date. Each is truncated to an int and checked against
 * coarse bounds, then set on a Gregorian calendar in the rulebase time zone at midnight and
 * converted to a day value. The constructor's type checks run again when readResolve rebuilds a
 * deserialized instance.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds a date from year, month and day numbers.
 */
public final class ExpressionMakeDate extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = -8050243692048456977L;
  
  public ExpressionMakeDate(Expression yearExression, Expression monthExpression, Expression dayExpression) {
    super(yearExression, monthExpression, dayExpression);
    // Check parameters are numeric
    if((yearExression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeDate expression needs a number as its year parameter, got "+AttributeType.toString(yearExression.getValueType()));
    if((monthExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeDate expression needs a number as its month parameter, got "+AttributeType.toString(monthExpression.getValueType()));
    if((dayExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("MakeDate expression needs a number as its day parameter, got "+AttributeType.toString(dayExpression.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    // Input parms: params[0] -> year, params[1] -> month, params[2] -> day
    Object yearv = params[0];
    Object monthv = params[1];
    Object dayv = params[2];
    // intValue truncates toward zero, so a year of 2024.9 becomes 2024 and a day of 0.5 becomes 0,
    // which the bounds check then rejects.
    int refYear = ((Number)yearv).intValue();
    int refMonth = ((Number)monthv).intValue();
    int refDay = ((Number)dayv).intValue();
    // Only these fixed bounds are checked, so day 31 is accepted for any month, for example year
    // 2023, month 2, day 31.
    if(refYear < 1 || refMonth < 1 || refMonth > 12 || refDay < 1 || refDay > 31)
      throw new IllegalArgumentException("Invalid date specified in MakeDate");
    Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
    // Calendar months are zero-based, hence refMonth-1; with the calendar's default lenient
    // handling, 2023-02-31 resolves to 2023-03-03.
    gc.set(refYear, refMonth-1, refDay, 0, 0, 0);
    // set leaves the milliseconds taken from the calendar's creation time, so they are cleared
    // separately.
    gc.clear(Calendar.MILLISECOND);
    // Date values are days; a day past the month's end rolls over as the calendar does.
    return com.oracle.determinations.util.datetime.YearMonthDay.fromDate(gc.getTime(), gc.getTimeZone());
  }
  
  public byte getValueType() {
    return AttributeType.DATE;
  }
  
  public String toString() {
    return "ExpressionMakeDate { YearExpression = "+m_SubExpressions[0]+" ; MonthExpression = "+m_SubExpressions[1]+" ; DayExpression = "+m_SubExpressions[2]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionMakeDate(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
  }
}
