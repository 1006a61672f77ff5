package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An expression which represents a primitive date operation which
 * operates on one expression as input.
 */
public final class ExpressionUnaryDate
    extends NonConditionalSimpleExpression
{
  /**
   * The operator to use. 
   */
  private final byte m_Op;

  /**
   * Marks the operator of setting the day to the last day of the year.
   */
  public static final byte YEAR_END = 1;

  /**
   * Marks the operator of setting the day to the first day of the year.
   */
  public static final byte YEAR_START = 2;

  /**
   * Serial version UID for serialization.
   */
  private static final long serialVersionUID = -4426758333160195381L;

  /**
   * Create a new ExpressionUnaryDate.
   *
   * @param op the operator to use
   * @param subExpression the sub-expression on which to evaluate
   */
  public ExpressionUnaryDate(byte       op,
                             Expression subExpression)
  {
    super(subExpression);
    // Only YEAR_END and YEAR_START are accepted, so m_Op is always 1 or 2.
    if (op < YEAR_END || op > YEAR_START)
    {
      throw new IllegalArgumentException("Cannot decipher unary date operator " + op);
    }
    byte type = subExpression.getValueType();
    // An operand type passes if either the 0x10 or the 0x40 bit is set.
    if ((type & 0x50) == 0)
    {
      throw new IllegalArgumentException("Cannot perform date unary expression on " +
                                         "expression with type " + AttributeType.toString(type));
    }
    m_Op = op;
  }

  /**
   * @see NonConditionalSimpleExpression#evaluateSliceNonConditional(EntityInstance,Object[])
   */
  public Object evaluateSliceNonConditional(EntityInstance instance,
                                            Object[]            params)
  {
    Object value = params[0];
    Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
    gc.setTime(ExpressionUtils.toDate(value, gc.getTimeZone()));
    // HOUR_OF_DAY is set rather than cleared, because clearing it alone can leave HOUR and AM_PM
    // to decide the hour. With the fields below cleared, the time is midnight in the engine time
    // zone.
    gc.set(Calendar.HOUR_OF_DAY, 0);
    gc.clear(Calendar.MINUTE);
    gc.clear(Calendar.SECOND);
    gc.clear(Calendar.MILLISECOND);
    switch (m_Op)
    {
    case YEAR_END:
      // The year is kept. A mid-year afternoon becomes midnight on 31 December, or on 1 January
      // for YEAR_START, of the same year.
      gc.set(Calendar.MONTH, Calendar.DECEMBER);
      gc.set(Calendar.DAY_OF_MONTH, 31);
      break;
    case YEAR_START:
      gc.set(Calendar.MONTH, Calendar.JANUARY);
      gc.set(Calendar.DAY_OF_MONTH, 1);
      break;
    // Reached only if m_Op holds a value the constructor would have rejected.
    default:
      throw new IllegalArgumentException("Unknown operator specified for " +
                                         "unary date expression: " + m_Op);
    }
    return YearMonthDay.fromDate(gc.getTime(), gc.getTimeZone());
  }

  /**
   * @see Expression#getValueType()
   */
  public byte getValueType()
  {
    return AttributeType.DATE;
  }

  /**
   * Return a string representation for testing purposes.
   *
   * @return the string
   */
  public String toString()
  {
    String type = (m_Op == YEAR_START) ? "YearStart" : "YearEnd";
    return "ExpressionDate" + type + " { date = " + m_SubExpressions[0] + " }";
  }
}
