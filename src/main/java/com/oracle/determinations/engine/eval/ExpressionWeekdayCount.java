package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An expression which evaluates the number of weekdays
 * between two provided dates.  Saturdays and Sundays are
 * regarded as non-week days.
 *
 * This expression does not consider public holidays.
 */
public final class ExpressionWeekdayCount
    extends NonConditionalSimpleExpression
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 111880264894646127L;

  /**
   * Number of milliseconds in a day.
   */
  private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24; 

  /**
   * Weekdays in a week.
   */
  private final static int WEEKDAYS_IN_WEEK = 5;

  /**
   * Used to lookup the number of weekdays when the difference
   * is not a multiple of seven.
   */
  private final static byte [] m_WeekdayDiff = new byte[]
    {0,0,1,2,3,4,5,5,0,1,2,3,4,5,4,4,
     0,1,2,3,4,3,3,4,0,1,2,3,2,2,3,4,
     0,1,2,1,1,2,3,4,0,1,0,0,1,2,3,4,0};

  /**
   * Create a new ExpressionWeekdayCount.
   *
   * @param left the expression from which we start
   * @param right the expression with which we end
   */
  public ExpressionWeekdayCount(Expression left,
                                Expression right)
  {
    super(left, right);
    byte type = left.getValueType();
    if ((type & 0x10) == 0)
    {
      throw new IllegalArgumentException("Cannot perform date expression on " +
                                         "left expression with type " + AttributeType.toString(type));
    }
    type = right.getValueType();
    if ((type & 0x10) == 0)
    {
      throw new IllegalArgumentException("Cannot perform date expression on " +
                                         "right expression with type " + AttributeType.toString(type));
    }
  }

  /**
   * @see NonConditionalSimpleExpression#evaluateSliceNonConditional(EntityInstance,Object[])
   */
  public Object evaluateSliceNonConditional(EntityInstance instance,
                                            Object[]            params)
  {
    Object lv = params[0];
    Object rv = params[1];
    Date dateLeft = ExpressionUtils.toDate(lv, instance.getSession().getRulebase().getTimeZone());
    Date dateRight = ExpressionUtils.toDate(rv, instance.getSession().getRulebase().getTimeZone());
    // A start after the end gives 0. Equal dates also give 0, since dayDiff is then 0.
    if (dateLeft.after(dateRight))
    {
      return new Double(0.0);
    }
    long lm = dateLeft.getTime();
    long rm = dateRight.getTime();
    // Half a day is added before dividing, so the span rounds to the nearest whole day. A week
    // crossing a one-hour daylight-saving shift is 167 hours, and (167 + 12) / 24 = 7.
    int dayDiff = (int)((rm - lm + (12 * 60 * 60 * 1000)) / MILLIS_IN_DAY);
    int weekDiff = dayDiff / 7;
    // For example, dayDiff 10 gives one full week of 5 weekdays plus a 3-day remainder, which is
    // resolved through the table.
    int remainder = dayDiff % 7;
    int weekdayDiff = weekDiff * WEEKDAYS_IN_WEEK;
    if (remainder > 0)
    {
      Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
      gc.setLenient(true);
      gc.setTime(dateLeft);
      int day1 = gc.get(Calendar.DAY_OF_WEEK);
      gc.add(Calendar.DATE, remainder);
      int day2 = gc.get(Calendar.DAY_OF_WEEK);
      // DAY_OF_WEEK runs from 1 to 7, so the index runs from 0 to 48 and the table must hold all 7
      // x 7 = 49 entries. Both days are taken in the engine time zone.
      weekdayDiff += m_WeekdayDiff[(day1 - 1) * 7 + day2 - 1]; 
    }
    return new Double(weekdayDiff);
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    return AttributeType.NUMBER;
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    return "ExpressionWeekdayCount { left = " + m_SubExpressions[0] +
      " ; right = " + m_SubExpressions[1] + " }";
  }

  /**
   * Replace the deserialized object with a newly constructed one.
   *
   * @return a new instance of ExpressionWeekdayCount.
   * @exception ObjectStreamException if an error occurs resolving the object
   */
  private Object readResolve()
    throws ObjectStreamException
  {
    // Routing deserialization through the constructor re-runs the date type checks on both
    // sub-expressions.
    return new ExpressionWeekdayCount(m_SubExpressions[0], m_SubExpressions[1]);
  }
}
