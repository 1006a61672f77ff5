package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Combines a date and a time of day into a date-time.
 */
public final class ExpressionMakeDateTime extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = -6316248930262155906L;
  
  public ExpressionMakeDateTime(Expression dateExpr, Expression timeOfDayExpr) {
    super(dateExpr, timeOfDayExpr);
    // Check parameters
    if((dateExpr.getValueType() & 0x10) == 0)
      throw new IllegalArgumentException("MakeDateTime expression needs a date parameter, got "+AttributeType.toString(dateExpr.getValueType()));
    // ~0x7f keeps only bits above 0x7f, which for a sign-extended byte is set only when the high
    // bit is set, as in the -128 returned by ExpressionMakeTimeOfDay.
    if((timeOfDayExpr.getValueType() & ~0x7f) == 0)
      throw new IllegalArgumentException("MakeDateTime expression needs a time of day parameter, got "+AttributeType.toString(timeOfDayExpr.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    // Input parms: params[0] -> date, params[1] -> time of day
    GregorianCalendar calendar = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
    // The date (a day, or a Date) is read and rewritten in the same engine time zone, so its
    // calendar day is kept.
    calendar.setTime(ExpressionUtils.toDate(params[0], calendar.getTimeZone()));
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DATE);
    TimeOfDay tod = (TimeOfDay)params[1];
    int hour = tod.getHour();
    int minute = tod.getMinute();
    int second = tod.getSecond();
    // Any time already on the date is replaced by the time of day's hour, minute and second.
    calendar.set(year, month, day, hour, minute, second);
    // set(...) does not touch milliseconds, so any carried over from params[0] are cleared.
    calendar.clear(Calendar.MILLISECOND);
    return calendar.getTime();
  }
  
  public byte getValueType() {
    return AttributeType.DATETIME;
  }
  
  public String toString() {
    return "ExpressionMakeDateTime { day = "+m_SubExpressions[0]+" ; time of day = "+m_SubExpressions[1]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionMakeDateTime(m_SubExpressions[0], m_SubExpressions[1]);
  }
}
