/*
 * Finds the first date strictly after the base date whose day and month match the given numbers,
 * working in the rulebase time zone. It reads the base date's year, month and day and decides
 * whether this year's occurrence has already been reached. It then adds whole years as needed,
 * writes the target month and day, and converts the calendar back to a day value.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.DateUtils;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Returns the next date after a base date that falls on the given day and month.
 */
public final class ExpressionNextDate extends NonConditionalSimpleExpression {
  
  private static final long serialVersionUID = 3127917679161895199L;
  
  public ExpressionNextDate(Expression baseDateExpression, Expression dayExpression, Expression monthExpression) {
    super(baseDateExpression, dayExpression, monthExpression);
    // Check parameters
    if((baseDateExpression.getValueType() & 0x50) == 0)
      throw new IllegalArgumentException("Next date expression needs a date as its first parameter, got "+AttributeType.toString(baseDateExpression.getValueType()));
    if((dayExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("Next date expression needs a number as its day parameter, got "+AttributeType.toString(dayExpression.getValueType()));
    if((monthExpression.getValueType() & 0xc) == 0)
      throw new IllegalArgumentException("Next date expression needs a number as its month parameter, got "+AttributeType.toString(monthExpression.getValueType()));
  }
  
  public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    // Input parms: params[0] -> date, params[1] -> day of the month, params[2] -> month
    Object datev = params[0];
    Object dayv = params[1];
    Object monthv = params[2];
    int refMonth = ((Number)monthv).intValue();
    int refDay = ((Number)dayv).intValue();

    Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
    gc.setTime(ExpressionUtils.toDate(datev, gc.getTimeZone()));
    int year = gc.get(Calendar.YEAR);
    // Calendar months are zero-based, so one is added to compare with the one-based refMonth.
    int month = gc.get(Calendar.MONTH)+1;
    int day = gc.get(Calendar.DAY_OF_MONTH);
    int yearsAdded = 0;
    // A base date on or past the target day in the target month moves to the next year. Base
    // 2023-06-15 with day 15 and month 6 gives 2024-06-15, while base 2023-06-14 gives 2023-06-15.
    if(month > refMonth)
      yearsAdded = 1;
    else if(month == refMonth && day >= refDay)
      yearsAdded = 1;
    // 29 February exists only in leap years, so the year is pushed on by the count
    // DateUtils.yearsToNextLeapYear returns for the candidate year.
    if(refDay == 29 && refMonth == 2)
      yearsAdded += DateUtils.yearsToNextLeapYear(year + yearsAdded);
    if(yearsAdded > 0)
      gc.add(Calendar.YEAR, yearsAdded);
    // The month and day are cleared and the time is set to midnight before the target fields are
    // applied, so the time of a date-time base does not carry into the result.
    gc.clear(Calendar.MONTH);
    gc.clear(Calendar.DATE);
    gc.set(Calendar.HOUR_OF_DAY, 0);
    gc.clear(Calendar.MINUTE);
    gc.clear(Calendar.SECOND);
    gc.clear(Calendar.MILLISECOND);
    gc.set(Calendar.MONTH, refMonth-1);
    gc.set(Calendar.DAY_OF_MONTH, refDay);
    return YearMonthDay.fromDate(gc.getTime(), gc.getTimeZone());
  }
  
  public byte getValueType() {
    return AttributeType.DATE;
  }
  
  public String toString() {
    return "ExpressionNextDate { BaseDate = "+m_SubExpressions[0]+" ; day = "+m_SubExpressions[1]+" ; month = "+m_SubExpressions[2]+" }";
  }
  
  /**
   * Rebuilds the expression through the constructor on deserialization.
   */
  private Object readResolve() throws ObjectStreamException {
    return new ExpressionNextDate(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
  }
}
